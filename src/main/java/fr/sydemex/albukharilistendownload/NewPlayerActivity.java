/*
 * Plays a list of audio tracks passed in by the launching intent, and lets the user download
 * tracks to external storage or delete local copies. The intent's "list" extra holds one address
 * per track, and `surah` is indexed in step with it, so index i names the same track in both.
 * `playSong` uses that index to tear down the shared `mp`, build a new player from the local file
 * if one exists or from the address otherwise, and start it in `onPrepared`. Transport buttons,
 * completion, repeat/shuffle and the playlist dialog all move `currentSongIndex` and call
 * `playSong`. Audio-focus changes, call states and the play button pause and resume the same `mp`,
 * while a main-thread Handler polls it every 100 ms. Downloads go through the system
 * DownloadManager after connection, storage, free-space and permission checks.
 */
package fr.sydemex.albukharilistendownload;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import fr.sydemex.albukharilistendownload.adapter.DeleteListAdapter;
import fr.sydemex.albukharilistendownload.adapter.DownloadListAdapter;
import fr.sydemex.albukharilistendownload.adapter.PlayerListAdapter;
import fr.sydemex.albukharilistendownload.model.DownloadModel;
import fr.sydemex.albukharilistendownload.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Implements completion so a finished track advances by the repeat/shuffle rules, and seek-bar
 * callbacks so dragging the thumb seeks the player.
 */
public class NewPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    public static final int   progress_bar_type = 0;
    /**
     * Request code passed to `requestPermissions` in `checkWritePermissions` and matched in
     * `onRequestPermissionsResult` to replay the pending download.
     */
    public static final int   MY_PERMISSIONS_REQUEST_STORAGE = 101;
    /**
     * Id returned by the most recent `enqueue`. Each new download overwrites it, and the
     * completion receiver queries only this id, so it reports on the last download enqueued.
     */
    private              long refId;

    static int NOTI_ID = (int) System.currentTimeMillis();
    /**
     * Starting index read from the "position" extra, default 0, and copied into `currentSongIndex`
     * after the first `playSong`.
     */
    private                int                   ListIndex;
    private                ImageButton           btnBackward, btnNext, btnPlay,
            btnRepeat, btnShuffle, btnForward, btnPrevious, btnDownload;
    private SeekBar      songProgressBar;
    // Handler to update UI timer, progress bar etc,.
    private Handler      mHandler                = new Handler();
    private int          seekForwardTime         = 5000;            // 5 seconds by default, can be changed by the user
    private int          seekBackwardTime        = 5000;            // 5 seconds by default, can be changed by the user
    private boolean      isShuffle               = false;
    private boolean      isRepeat                = false;
    /**
     * Set only when a ringing call paused playback, so the idle call state resumes only playback
     * that the call itself paused.
     */
    private boolean      flagPause               = false;
    private String       Download_ID             = "SONG";
    /**
     * True from the moment `playSong` gets audio focus until `onPrepared`, or the offline early
     * return, clears it. While true, the play button only toggles `isPaused`, and seek buttons and
     * focus gain leave the unprepared player alone.
     */
    private boolean      loadingStarted          = false;
    /**
     * Set by the play button while loading. `onPrepared` starts playback only when this is false,
     * so a tap during loading keeps the new track stopped, and then clears it for later tracks.
     */
    private boolean      isPaused                = false;
    private AudioManager am                      = null;
    /**
     * Cleared by any focus loss and set by a grant or gain, and checked in `onPrepared` so a track
     * that finished loading after focus was lost stays stopped.
     */
    private boolean mAudioFocusGranted   = false;
    /**
     * Tracks whether this activity last started the player; a focus gain resumes only when this is
     * false.
     */
    private boolean mAudioIsPlaying      = false;
    /**
     * Replaced by a fresh instance on every `playSong`, which is why completion and seek listeners
     * are attached again there.
     */
    private MediaPlayer  mp;
    /**
     * Arguments of the last `downloadSong` call, together with `fileNameDownload` and `message`,
     * kept so `onRequestPermissionsResult` can replay the download once write permission is
     * granted.
     */
    private Uri uri;
    private String                     fileName;
    private String                     fileNameDownload    = "", message = "";
    private TextView                   tvFreeSpace;
    private PhoneStateListener         phoneStateListener;
    /**
     * Track addresses from the "list" extra. Every index used here must also be valid for `surah`,
     * since titles and local file names come from the same index.
     */
    private ArrayList<String> list;
    /**
     * Track titles from the `R.array.array` resource. They are shown as labels and also form local
     * file names as title plus ".mp3".
     */
    private String[]                   surah;
    /**
     * Download folder set by `downloadLink` and read by `downloadSong`. A download replayed after
     * a permission grant relies on it still holding the folder from the earlier `downloadLink`
     * call.
     */
    private File                       path;
    private DownloadManager            downloadManager;
    /**
     * Rebuilt by `showMultipleListDialog` on each download-button tap, then shared by the download
     * and delete dialogs opened from it.
     */
    private ArrayList<DownloadModel>   downloadModel;
    private NotificationCompat.Builder builder;
    private PendingIntent              pendingIntent;
    private NotificationManager        notificationManger;
    // utilities
    private Utilities                  utils;
    private SharedPreferences          preferences;
    /**
     * Loading dialog shown once in `onCreate`. It is dismissed by the first `onPrepared` or by the
     * offline early return in `playSong`.
     */
    private ProgressDialog             myprogress;
    private int                        currentSongIndex;
    /**
     * App-indexing client built in `onCreate`, connected in `onStart` and disconnected in
     * `onStop`.
     */
    private GoogleApiClient            client;
    private TextView                   songCurrentDurationLabel;
    private TextView                   songTitleLabel;
    private TextView                   songTotalDurationLabel;

    /**
     * Registered by every focus request in `playSong`. Every loss kind, including the can-duck
     * case, pauses instead of lowering volume, and only a full gain resumes.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // A transient loss, such as a short system sound, pauses the player and shows the play
            // icon until focus returns.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // Pause playback
                mAudioFocusGranted = false;
                if (mp != null && mp.isPlaying()) {
                    if (mp != null) {
                        mp.pause();
                        mAudioIsPlaying = false;

                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resume playback
                mAudioFocusGranted = true;
                // Resuming also restarts the progress poller, because `mUpdateTimeTask` stops
                // reposting itself once the player is not playing. While loading, the player is
                // not prepared yet, and `onPrepared` starts it.
                if (mp != null && !mAudioIsPlaying && !loadingStarted) {
                    mp.start();
                    mAudioIsPlaying = true;
                    updateProgressBar();

                    btnPlay.setImageResource(R.drawable.btn_pause);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                mAudioFocusGranted = false;
                if (mp != null && mp.isPlaying()) {
                    if (mp != null) {
                        mp.pause();
                        mAudioIsPlaying = false;

                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Pause playback
                mAudioFocusGranted = false;
                if (mp != null && mp.isPlaying()) {
                    if (mp != null) {
                        mp.pause();
                        mAudioIsPlaying = false;

                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                }
            }
        }
    };

    /**
     * Background Runnable thread
     */
    private Runnable mUpdateTimeTask    = new Runnable() {
        public void run() {
            try {

                if (mp != null && mp.isPlaying()) {
                    long duration = mp.getDuration();
                    long currentDuration = mp.getCurrentPosition();

                    // Displaying Total Duration time
                    songTotalDurationLabel.setText("" + utils.milliSecondsToTimer(duration));
                    // Displaying time completed playing
                    songCurrentDurationLabel.setText("" + utils.milliSecondsToTimer(currentDuration));

                    // Updating progress bar
                    int progress = (utils.getProgressPercentage(currentDuration, duration));
                    songProgressBar.setProgress(progress);

                    // Running this thread after 100 milliseconds
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Listens for every DownloadManager completion broadcast but ignores the intent's own id. It
     * looks up `refId` instead and shows a toast only when that download succeeded; failures
     * produce no message.
     */
    BroadcastReceiver             onComplete        = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(refId);
            Cursor c = downloadManager.query(query);
            // The cursor is empty when `refId` matches no known download, for instance before any
            // download was enqueued in this activity, and then nothing is shown.
            if (c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int downloadstatus = c.getInt(columnIndex);
                if (downloadstatus == DownloadManager.STATUS_SUCCESSFUL) {
                    Toast.makeText(NewPlayerActivity.this, R.string.telechargement_termine, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views, `am` and the first `mp` must all be assigned before `playSong` runs below,
        // because it uses the audio manager, the title label and the seek bar, and it releases the
        // existing player.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player);
        // Adding banner

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Builds the banner request for the layout's ad view; the two listed devices are
        // registered as test devices.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("E33E0605BE37245342CCDBD460628CFE")
                .build();
        mAdView.loadAd(adRequest);

        // Without extras, `surah` and `list` stay null. `playSong` then skips loading entirely,
        // and the progress dialog stays up until the user cancels it.
        if (getIntent().getExtras() != null) {
            surah = getResources().getStringArray(R.array.array);
            list = (ArrayList<String>) getIntent().getSerializableExtra("list");
            ListIndex = getIntent().getIntExtra("position", 0);
        }

        // The dialog is cancelable, and cancelling it leaves the activity through `onBackPressed`
        // rather than leaving a half-loaded player screen.
        myprogress = ProgressDialog.show(NewPlayerActivity.this,
                getResources().getString(R.string.app_name),
                getResources().getString(R.string.wait_please), true);
        myprogress.setCancelable(true);
        myprogress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                onBackPressed();
            }
        });

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // All player buttons
        btnPlay = (ImageButton) findViewById(R.id.btnPlay);
        btnForward = (ImageButton) findViewById(R.id.btnForward);
        btnBackward = (ImageButton) findViewById(R.id.btnBackward);
        btnNext = (ImageButton) findViewById(R.id.btnNext);
        btnPrevious = (ImageButton) findViewById(R.id.btnPrevious);
        btnDownload = (ImageButton) findViewById(R.id.download);
        btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
        btnShuffle = (ImageButton) findViewById(R.id.btnShuffle);
        songProgressBar = (SeekBar) findViewById(R.id.songProgressBar);
        songTitleLabel = (TextView) findViewById(R.id.songTitle);
        songCurrentDurationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        songTotalDurationLabel = (TextView) findViewById(R.id.songTotalDurationLabel);
        preferences = getPreferences(MODE_PRIVATE);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Paired with `unregisterReceiver` in `onDestroy`; the two calls must stay balanced.
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ImageButton btnPlayList = (ImageButton) findViewById(R.id.btn_playlist);
        ImageButton btnHome = (ImageButton) findViewById(R.id.btn_home);

        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewPlayerActivity.this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity below this one instead of stacking
                // a new copy; the player is then stopped and this activity finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                if (mp != null)
                    mp.stop();
                finish();
            }
        });

        btnPlayList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPlaylistDialog();
            }
        });

        Log.e("arg1", String.valueOf(ListIndex));
        mp = new MediaPlayer();
        utils = new Utilities();

        // Listeners
        songProgressBar.setOnSeekBarChangeListener(this); // Important
        // These listeners belong to this first instance only; `playSong` attaches them again to
        // each new player it creates.
        mp.setOnCompletionListener(this); // Important

        // Play the selected song
        playSong(ListIndex);
        currentSongIndex = ListIndex;

        /**
         * Play button click event
         * plays a song and changes button to pause image
         * pauses a song and changes button to play image
         * */
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a track is loading there is no prepared player to pause, so the tap only
                // records the choice. The icon shows what `onPrepared` will do: the play icon
                // means the track will stay stopped.
                if (loadingStarted) {
                    if (isPaused) {
                        isPaused = false;
                        btnPlay.setImageResource(R.drawable.btn_pause);
                    } else {

                        isPaused = true;
                        btnPlay.setImageResource(R.drawable.btn_play);
                    }
                } else {
                    // check for already playing
                    if (mp != null && mp.isPlaying()) {
                        if (mp != null) {
                            mp.pause();
                            mAudioIsPlaying = false;
                            // Changing button image to play button
                            btnPlay.setImageResource(R.drawable.btn_play);
                        }
                    } else {
                        // Resume song
                        if (mp != null) {
                            mp.start();
                            mAudioIsPlaying = true;
                            // Changing button image to pause button
                            updateProgressBar();
                            btnPlay.setImageResource(R.drawable.btn_pause);
                        }
                    }
                }
            }
        });

        /**
         * Forward button click event
         * Forwards song specified seconds
         * */
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get current song position
                if (!loadingStarted) {
                    int currentPosition = mp.getCurrentPosition();
                    // check if seekForward time is lesser than song duration
                    if (currentPosition + seekForwardTime <= mp.getDuration()) {
                        // forward song
                        mp.seekTo(currentPosition + seekForwardTime);
                    } else {
                        // forward to end position
                        mp.seekTo(mp.getDuration());
                    }
                }
            }
        });

        /**
         * Backward button click event
         * Backward song to specified seconds
         * */
        btnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // get current song position
                if (!loadingStarted) {
                    int currentPosition = mp.getCurrentPosition();
                    // check if seekBackward time is greater than 0 sec
                    if (currentPosition - seekBackwardTime >= 0) {
                        // backward song
                        mp.seekTo(currentPosition - seekBackwardTime);
                    } else {
                        // backward to starting position
                        mp.seekTo(0);
                    }
                }
            }
        });

        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMultipleListDialog();
            }
        });

        /**
         * Next button click event
         * Plays next song by taking currentSongIndex + 1
         * */
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // stop the current song
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mAudioIsPlaying = true;
                }
                if (isShuffle) {
                    //get a random number
                    int min = 0;
                    int max = list.size() - 1;
                    Random r = new Random();
                    // With min 0 and max size - 1 this is `nextInt(size)`: for 10 tracks it yields
                    // 0 through 9 inclusive.
                    currentSongIndex = r.nextInt(max - min + 1) + min;
                    playSong(currentSongIndex);
                } else if (list != null && currentSongIndex < (list.size() - 1)) {
                    Log.e("next", String.valueOf(currentSongIndex));
                    // `playSong` receives the new index before `currentSongIndex` is updated; its
                    // own work only reads the argument.
                    playSong(currentSongIndex + 1);
                    currentSongIndex = currentSongIndex + 1;
                } else {
                    Log.e("next", String.valueOf(currentSongIndex));
                    // play first song
                    playSong(0);
                    currentSongIndex = 0;
                }
            }
        });

        /**
         * Back button click event
         * Plays previous song by currentSongIndex - 1
         * */
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // stop the current song
                if (mp != null && mp.isPlaying()) {
                    mp.stop();
                    mAudioIsPlaying = true;
                }
                if (list != null && currentSongIndex > 0) {
                    Log.e("next", String.valueOf(currentSongIndex));
                    playSong(currentSongIndex - 1);
                    currentSongIndex = currentSongIndex - 1;
                } else {
                    Log.e("next", String.valueOf(currentSongIndex));
                    // play first song
                    playSong(0);
                    currentSongIndex = 0;
                }
            }
        });

        /**
         * Button Click event for Repeat button
         * Enables repeat flag to true
         * */
        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isRepeat) {
                    isRepeat = false;
                    Toast.makeText(getApplicationContext(), R.string.repeat_is_off, Toast.LENGTH_SHORT).show();
                    btnRepeat.setImageResource(R.drawable.btn_repeat);
                } else {
                    // make repeat to true
                    isRepeat = true;
                    Toast.makeText(getApplicationContext(), R.string.repeat_is_on, Toast.LENGTH_SHORT).show();
                    // make shuffle to false
                    isShuffle = false;
                    btnRepeat.setImageResource(R.drawable.btn_repeat_focused);
                    btnShuffle.setImageResource(R.drawable.btn_shuffle);
                }
            }
        });

        /**
         * Button Click event for Shuffle button
         * Enables shuffle flag to true
         * */
        btnShuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShuffle) {
                    isShuffle = false;
                    Toast.makeText(getApplicationContext(), R.string.shuffle_is_off, Toast.LENGTH_SHORT).show();
                    btnShuffle.setImageResource(R.drawable.btn_shuffle);
                } else {
                    // make shuffle to true
                    isShuffle = true;
                    Toast.makeText(getApplicationContext(), R.string.shuffle_is_on, Toast.LENGTH_SHORT).show();
                    // make repeat to false
                    isRepeat = false;
                    btnShuffle.setImageResource(R.drawable.btn_shuffle_focused);
                    btnRepeat.setImageResource(R.drawable.btn_repeat);
                }
            }
        });

        /**
         * listen for phone call when media player running
         **/
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                try {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        if (mp != null && mp.isPlaying()) {
                            flagPause = true;
                            btnPlay.setImageResource(R.drawable.btn_play);
                            mp.pause();

                        }
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        if (flagPause) {
                            btnPlay.setImageResource(R.drawable.btn_pause);
                            mp.start();
                            flagPause = false;
                        }
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {

                        if (mp != null && mp.isPlaying()) {
                            btnPlay.setImageResource(R.drawable.btn_play);
                            mp.pause();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // Registered here and switched to LISTEN_NONE in `onDestroy`.
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Function to play a song
     *
     * @param songIndex - index of song
     */
    public void playSong(int songIndex) {
        // Request audio focus for playback
        int result = am.requestAudioFocus(afChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

        // If focus is refused, nothing changes: the title, the loading flag and the current player
        // all keep their state.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            loadingStarted = true;
            mAudioFocusGranted = true;

            // `surah` is null when the activity started without extras; no player is then built.
            if (surah != null && surah.length > 0) {

                songTitleLabel.setText(surah[songIndex]);
                // The old player is stopped, reset and released before the field is replaced.
                // After `release` it cannot be used, so the field must be reassigned below before
                // any other code touches `mp`.
                mp.stop();
                mp.reset();
                mp.release();
                try {
                    // Blocks the calling thread for one second before the new player is created.
                    // If interrupted, focus is given up, but loading still continues.
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    am.abandonAudioFocus(afChangeListener);
                }

                // The poller reads whatever `mp` holds, so pending runs are dropped before the
                // field points at the new, unprepared player.
                mHandler.removeCallbacks(mUpdateTimeTask);

                mp = new MediaPlayer();
                songProgressBar.setOnSeekBarChangeListener(this);
                mp.setOnCompletionListener(this);
                // Built after the title label was set above, because the notification text is read
                // from that label.
                showNotification();
                try {
                    // Play song
                    Log.e("arg2", String.valueOf(songIndex));
                    Uri uri = Uri.parse(list.get(songIndex));

                    // This path is built the same way in `showMultipleListDialog` and
                    // `openDeleteDialog`. It must also match where `downloadSong` saves files, or
                    // downloaded tracks will not be found.
                    File folder = new File(Environment.getExternalStorageDirectory().getPath()
                            + File.separator + getResources().getString(R.string.app_name));
                    // `File` collapses the doubled separator, so this names
                    // `<folder>/<title>.mp3`, which is the file `downloadSong` writes.
                    String fileName = folder + File.separator + File.separator
                            + surah[songIndex] + ".mp3";

                    File file = new File(fileName);

                    // A local copy always wins. Only when it is missing does playback need a
                    // network connection to stream from the address.
                    if (!file.exists()) {
                        // Offline with no local file: loading is cleared, the dialog closed, the
                        // bar reset, focus given up, and the method returns. This leaves the new
                        // player unprepared and `onPrepared` is never called.
                        if (!hasConnection()) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.you_must_be_connected, Toast.LENGTH_SHORT).show();
                                }
                            });

                            loadingStarted = false;
                            if (myprogress != null && myprogress.isShowing()) {
                                myprogress.dismiss();
                            }
                            songProgressBar.setProgress(0);
                            songProgressBar.setMax(100);
                            btnPlay.setImageResource(R.drawable.btn_play);

                            am.abandonAudioFocus(afChangeListener);
                            return;
                        }

                        mp.setDataSource(getApplicationContext(), uri);

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.surah_playing_internal_memory, Toast.LENGTH_LONG).show();
                            }
                        });
                        mp.setDataSource(file.getAbsolutePath());
                    }

                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Returns at once; preparing continues in the background and ends in the
                    // `onPrepared` callback attached below.
                    mp.prepareAsync();

                } catch (Exception e) {
                    e.printStackTrace();
                    am.abandonAudioFocus(afChangeListener);
                }

                mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {

                        // Clearing the flag here hands control back to the normal play, seek and
                        // focus paths.
                        loadingStarted = false;
                        if (myprogress != null && myprogress.isShowing()) {
                            myprogress.dismiss();
                        }
                        songProgressBar.setProgress(0);
                        songProgressBar.setMax(100);
                        // Also requires focus to still be held, since a focus loss during loading
                        // clears `mAudioFocusGranted`. Otherwise the track stays prepared but
                        // paused.
                        if (!isPaused && mAudioFocusGranted) {
                            mediaPlayer.start();
                            btnPlay.setImageResource(R.drawable.btn_pause);
                        }
                        isPaused = false;

                        // Updating progress bar
                        updateProgressBar();
                    }
                });
            }
        }
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        // Starts one polling chain after 100 ms; the chain then keeps itself alive only while the
        // player is playing.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress hanlder
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Poller runs are dropped so no update lands between the seek and the restart below.
        // `utils` turns the bar's 0–100 progress into milliseconds using the track's total
        // duration.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mp.getDuration();
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mp.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    /**
     * On Song Playing completed
     * if repeat is ON play same song again
     * if shuffle is ON play random song
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
        // check for repeat is ON or OFF
        if (isRepeat) {
            // repeat is on play same song again
            mp.pause();
            // Reset before `playSong`, which also stops and releases this player before building a
            // new one for the same index.
            mp.reset();
            playSong(currentSongIndex);
        } else if (isShuffle) {
            // shuffle is on - play a random song
            Random rand = new Random();
            // For 5 tracks this is `nextInt(5)`, giving 0 through 4; the same track can be picked
            // again.
            currentSongIndex = rand.nextInt((list.size() - 1 - 0) + 1) + 0;
            playSong(currentSongIndex);
        } else {
            Log.e("complete", "complete");
            // no repeat or shuffle ON - play next song
            if (currentSongIndex < (list.size() - 1)) {
                // Example: with 5 tracks, finishing index 3 plays 4, while finishing index 4 fails
                // the `4 < 4` test and wraps to 0.
                playSong(currentSongIndex + 1);

                currentSongIndex = currentSongIndex + 1;
            } else {
                // play first song
                playSong(0);
                currentSongIndex = 0;
            }
        }
    }

    /**
     * Stops playback and closes the activity when the back key is pressed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is handled here: the player is stopped and released, the poller stopped,
        // and every notification cleared. Returning true consumes the key, so `onBackPressed` is
        // not reached. If anything throws, the default key handling runs instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (mp != null) {
                    if (mp.isPlaying()) {
                        mp.pause();
                    }
                    mp.stop();
                    mHandler.removeCallbacks(mUpdateTimeTask);
                    mp.release();
                }
                if (notificationManger != null) {
                    // The ongoing notification cannot be cleared by the user, so it is removed
                    // here.
                    notificationManger.cancelAll();
                }
                finish();
                return true;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes everything set up in `onCreate` and `playSong`: the player, the download
        // receiver, the call listener, the poller, audio focus and the ongoing notification.
        mp.release();
        unregisterReceiver(onComplete);
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mHandler.removeCallbacks(mUpdateTimeTask);
        am.abandonAudioFocus(afChangeListener);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Build a notification that will be shown in the user's notification drawer.
     */
    private void showNotification() {
        // Tapping the notification reopens this activity. CLEAR_TOP with SINGLE_TOP reuses the
        // running instance when it is on top instead of creating a second player screen.
        Intent intent = new Intent(this, NewPlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.quranicon);
        builder.setContentTitle(this.getString(R.string.app_name));
        builder.setContentText(songTitleLabel.getText().toString());
        builder.setContentIntent(pendingIntent);
        notificationManger = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti = builder.build();
        // Ongoing and not clearable by the user. It is always posted with id 1, so each new track
        // replaces the previous notification rather than adding one.
        noti.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notificationManger.notify(1, noti);
    }

    private void openPlaylistDialog() {
        final Dialog dialog = new Dialog(this, R.style.category_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_playlist);
        ListView songsList = (ListView) dialog.findViewById(R.id.dialog_playlist_list_listview_category);
        songsList.setSelector(R.drawable.listselector);

        // Lists every title in `surah`; the tapped position is used directly as the track index.
        PlayerListAdapter adapter = new PlayerListAdapter(NewPlayerActivity.this, surah);

        // display close dialog imageview
        final ImageView imgCloseDialog = (ImageView) dialog.findViewById(R.id.dialog_playlist_imageview_close);
        imgCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // set datas to list in dialog
        songsList.setAdapter(adapter);
        songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                if (position <= list.size()) {
                    // `currentSongIndex` is updated only after `playSong`, matching the order used
                    // by the next, previous and completion paths.
                    playSong(position);
                    currentSongIndex = position;
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    private void openDownloadDialog() {
        final Dialog dialog = new Dialog(this, R.style.category_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_download);
        ListView songsList = (ListView) dialog.findViewById(R.id.dialog_download_list_listview_category);

        // Rows come from `downloadModel`, which `showMultipleListDialog` filled just before
        // opening this dialog.
        DownloadListAdapter adapter = new DownloadListAdapter(NewPlayerActivity.this, downloadModel);

        Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_download_btn_cancel);
        CheckBox selectAll = (CheckBox) dialog.findViewById(R.id.dialog_download_select_all);

        tvFreeSpace = (TextView) dialog.findViewById(R.id.activity_download_txt_free_space);
        // Starts the free-space refresher only after `tvFreeSpace` points at this dialog's label;
        // the first update appears one second later.
        loadFreeSpaceData();

        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Select-all changes only tracks that are not yet on disk, so existing files are
                // never queued again by it.
                for (int i = 0; i < downloadModel.size(); i++) {

                    if (!downloadModel.get(i).isDownloaded) {
                        downloadModel.get(i).isChecked = b;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close dialog
                dialog.dismiss();
            }
        });

        Button btn_ok = (Button) dialog.findViewById(R.id.dialog_download_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
                if (downloadModel != null) {
                    for (int i = 0; i < downloadModel.size(); i++) {
                        if (downloadModel.get(i).isChecked) {
                            // Each check is cleared as its download is queued. Every checked track
                            // goes through `downloadLink`, so each one repeats the connection and
                            // space checks and overwrites `refId`.
                            downloadModel.get(i).isChecked = false;
                            Uri uri = Uri.parse(downloadModel.get(i).songAddress);
                            // The title gets a leading space and the file is saved as the bare
                            // name plus ".mp3".
                            downloadLink(uri, " " + downloadModel.get(i).songName, downloadModel.get(i).songName);
                        }
                    }
                }
            }
        });

        songsList.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Refreshes every second while storage is mounted and `tvFreeSpace` is set and shown. The
     * chain stops on its own when one of those becomes false, as when the dialog closes.
     */
    private void loadFreeSpaceData() {
        // Each call makes a new Handler on the main looper; the runnable calls this method again
        // to schedule the next tick.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isSdPresent() && tvFreeSpace != null && tvFreeSpace.isShown()) {
                    // The free space comes from `getAvailableSpaceInMB` as a whole number of MB
                    // held in a float, so 1536 MB shows as "1536.0" followed by the unit string.
                    tvFreeSpace.setText(getResources().getString(R.string.free_space) + " " + getAvailableSpaceInMB() + " " + getResources().getString(R.string.unit_mb));
                    loadFreeSpaceData();
                }
            }
        }, 1000);

    }

    /**
     * Confirms downloading the track at `currentSongIndex`. The index is read again when OK is
     * tapped, so a track change in between downloads the newer current track.
     */
    private void openAreyouSureDialog() {
        final Dialog dialog = new Dialog(NewPlayerActivity.this, R.style.category_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_are_you_sure);
        TextView headerText = (TextView) dialog.findViewById(R.id.are_you_sure_header_text);
        headerText.setText(getString(R.string.do_you_want_download) + " " + surah[currentSongIndex] + " " + getResources().getString(R.string.interogation));
        Button btn_cancel = (Button) dialog.findViewById(R.id.are_you_sure_btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close dialog
                dialog.dismiss();
            }
        });


        Button btn_ok = (Button) dialog.findViewById(R.id.are_you_sure_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // A one-off model that only carries the name and address to `downloadLink`; it is
                // not added to `downloadModel`.
                DownloadModel model = new DownloadModel();
                model.songName = surah[currentSongIndex];
                model.songAddress = list.get(currentSongIndex);
                Uri uri = Uri.parse(model.songAddress);
                downloadLink(uri, " " + model.songName, model.songName);

            }
        });

        dialog.show();
    }

    /**
     * Builds `downloadModel` with one entry per track, marked as on disk or not, then shows the
     * download/delete options. "Download this one" is hidden when the current track already
     * exists, and "delete" is shown only if at least one track exists.
     */
    private void showMultipleListDialog() {
        downloadModel = new ArrayList<>();
        boolean hasOneAudioDownloaded = false;
        // The loop runs over `list`, so `surah` must have at least as many entries as `list`.
        for (int i = 0; i < list.size(); i++) {
            DownloadModel model = new DownloadModel();
            model.songName = surah[i];
            model.songAddress = list.get(i);
            String fileName = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name) + File.separator + File.separator
                    + surah[i] + ".mp3";
            File file = new File(fileName);
            if (file.exists()) {
                model.isDownloaded = true;
                hasOneAudioDownloaded = true;
            } else {
                model.isDownloaded = false;

            }
            downloadModel.add(model);
        }
        final Dialog dialog = new Dialog(NewPlayerActivity.this, R.style.category_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_download_option);
        TextView downloadOne = (TextView) dialog.findViewById(R.id.dialog_download_option1);
        TextView downloadAll = (TextView) dialog.findViewById(R.id.dialog_download_option2);
        TextView deleteAudio = (TextView) dialog.findViewById(R.id.dialog_download_delete);
        Button btnCancel = (Button) dialog.findViewById(R.id.dialog_download_option_btn_cancel);
        String fileName = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name) + File.separator + File.separator
                + surah[currentSongIndex] + ".mp3";
        File audioFile = new File(fileName);
        if (audioFile.exists()) {
            downloadOne.setVisibility(View.GONE);
        }
        if (hasOneAudioDownloaded) {
            deleteAudio.setVisibility(View.VISIBLE);
        } else {
            deleteAudio.setVisibility(View.GONE);
        }
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close dialog
                dialog.dismiss();
            }
        });

        downloadOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connection is checked at tap time. When offline, only a toast is shown and
                // the options dialog stays open.
                if (!hasConnection()) {
                    Toast.makeText(getApplicationContext(), R.string.you_must_be_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                File folder = new File(Environment.getExternalStorageDirectory().getPath()
                        + File.separator
                        + getResources().getString(R.string.app_name));
                // Creates the download folder before the confirmation dialog; `downloadLink` also
                // creates it if needed.
                if (!folder.isDirectory() || !folder.exists()) {
                    folder.mkdirs();
                }
                openAreyouSureDialog();
            }
        });
        downloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!hasConnection()) {
                    Toast.makeText(getApplicationContext(), R.string.you_must_be_connected, Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                openDownloadDialog();
            }
        });
        deleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete dialog filters the `downloadModel` that was built when this options
                // dialog opened.
                dialog.dismiss();
                openDeleteDialog();
            }
        });
        dialog.show();

    }

    private void openDeleteDialog() {
        // Holds the same model objects as `downloadModel`, not copies, so checks made here also
        // change those entries.
        final ArrayList<DownloadModel> deleteModel = new ArrayList<>();
        for (int i = 0; i < downloadModel.size(); i++) {
            if (downloadModel.get(i).isDownloaded) {
                deleteModel.add(downloadModel.get(i));
            }
        }
        final Dialog dialog = new Dialog(this, R.style.category_dialog);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_delete);
        ListView songsList = (ListView) dialog.findViewById(R.id.dialog_download_list_listview_category);

        DeleteListAdapter adapter = new DeleteListAdapter(NewPlayerActivity.this, deleteModel);

        Button btn_cancel = (Button) dialog.findViewById(R.id.dialog_download_btn_cancel);
        CheckBox selectAll = (CheckBox) dialog.findViewById(R.id.dialog_download_select_all);
        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for (int i = 0; i < deleteModel.size(); i++) {

                    // Entries here were all on disk when the list was built, so select-all checks
                    // or unchecks every row.
                    if (deleteModel.get(i).isDownloaded) {
                        deleteModel.get(i).isChecked = b;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close dialog
                dialog.dismiss();
            }
        });

        Button btn_ok = (Button) dialog.findViewById(R.id.dialog_download_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (deleteModel != null) {
                    boolean hasDeleted = false;
                    for (int i = 0; i < deleteModel.size(); i++) {
                        // A file is deleted only if it is still present. Rows stay in the list
                        // after deletion, and the dialog closes only when at least one file was
                        // removed; otherwise a toast asks for a selection.
                        if (deleteModel.get(i).isDownloaded && deleteModel.get(i).isChecked) {
                            String fileName = Environment.getExternalStorageDirectory().getPath() + File.separator + getResources().getString(R.string.app_name)
                                    + File.separator + File.separator + deleteModel.get(i).songName + ".mp3";
                            File file = new File(fileName);

                            if (file.exists()) {

                                file.delete();

                                adapter.notifyDataSetChanged();
                                hasDeleted = true;
                            }
                        }
                    }

                    if (hasDeleted) {
                        dialog.dismiss();
                        Toast.makeText(NewPlayerActivity.this, R.string.surah_deleted_sucessfully, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewPlayerActivity.this, R.string.please_select_surah_to_delete, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        songsList.setAdapter(adapter);
        dialog.show();

    }

    /**
     * Gates every download on a connection, a mounted external storage and more than 10 MB free,
     * each failure showing a toast. Example: with 9 MB free, 9.0 > 10 is false, so "Not enough
     * free space." is shown. Exceptions are logged and nothing is queued.
     */
    private void downloadLink(Uri url, String txt, String fileName) {
        try {
            if (hasConnection()) {
                // Sets the shared `path` that `downloadSong` uses as its destination folder.
                path = new File(Environment.getExternalStorageDirectory(),
                        "/" + this.getString(R.string.app_name));
                if (!path.exists())
                    new File(path.getAbsolutePath()).mkdirs();
                if (isSdPresent()) {
                    if (getAvailableSpaceInMB() > 10) {
                        downloadSong(url, fileName, txt);
                    } else {
                        Toast.makeText(getApplicationContext(), "Not enough free space.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "External Stroage not available.", Toast.LENGTH_SHORT).show();
                }

            } else {
                Toast.makeText(getApplicationContext(), R.string.you_must_be_connected, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadSong(Uri url, String filename, String txt) {

        // Arguments are stored before the permission check so a grant can replay this call with
        // the same track.
        uri = url;
        fileNameDownload = filename;
        message = txt;

        if (!checkWritePermissions()) {
            return;
        }

        // Build the download request
        DownloadManager.Request request = new DownloadManager.Request(url);
        // Either Wi-Fi or mobile data may carry the download, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(txt);
        request.setDescription(getString(R.string.download_in_progress));
        // Saves as the title plus ".mp3" in `path`, the app-named folder on external storage. This
        // is the same file the players and dialogs look for.
        request.setDestinationUri(Uri.fromFile(new File(path, fileNameDownload + ".mp3")));

        // enqueue file in the download service
        refId = downloadManager.enqueue(request);

    }

    /**
     * Checks external storage write permissions for the current app.
     *
     * @return true if permissions have already been granted false if permissions have been denied and
     * request have been sent to seek them
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkWritePermissions() {

        // The download only goes ahead after this returns true. On false, the grant result arrives
        // later in `onRequestPermissionsResult`.
        if (ContextCompat.checkSelfPermission(NewPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(
                NewPlayerActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_STORAGE);
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_STORAGE: {
                // An empty result array, as for an interrupted request, or a denial leaves the
                // stored download unsent.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(NewPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Replays the stored request. It uses `path` as set by the earlier
                        // `downloadLink` call.
                        downloadSong(uri, fileNameDownload, message);
                    }
                }
                break;
            }
        }
    }

    /**
     * True when the mobile or Wi-Fi network is connected or connecting. Connection state is read
     * only if at least one of them reports itself available, and a network type the manager
     * returns no info for counts as not connected.
     */
    private boolean hasConnection() {
        boolean WIFIConnected = false, MOBILEConnected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            boolean isMobileAvailable = false, isWIFIAvailable;
            if (info != null) {
                isMobileAvailable = info.isAvailable();
            }
            isWIFIAvailable = netInfo != null && netInfo.isAvailable();
            if ((isMobileAvailable) || (isWIFIAvailable)) {
                if (info != null) {
                    MOBILEConnected = info.isConnectedOrConnecting();
                }
                if (netInfo != null) {
                    WIFIConnected = netInfo.isConnectedOrConnecting();
                }
            }
        }
        return (MOBILEConnected || WIFIConnected);
    }

    @SuppressWarnings("deprecation")
    private boolean isSdPresent() {
        // Only a read-write mount counts; a read-only mount returns false, so downloads and the
        // free-space label are skipped.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("deprecation")
    private float getAvailableSpaceInMB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        long availableSpace = -1L;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
                .getAbsolutePath());
        // The first factor is widened to `long` before multiplying, so large volumes do not
        // overflow `int`.
        availableSpace = (long) stat.getAvailableBlocks()
                * stat.getBlockSize();
        // Integer division truncates to whole MB before the float conversion. Example:
        // 1,610,612,736 bytes / 1,048,576 = 1536, returned as 1536.0.
        return availableSpace / SIZE_MB;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client must be connected before the view action is started; `onStop` ends the same
        // action before disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "NewPlayer Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://fr.sydemex.albukharilistendownload/http/host/path"));
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();
        Action viewAction = Action.newAction(
                "http://schema.org/ViewAction",
                "NewPlayer Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://fr.sydemex.albukharilistendownload/http/host/path"));
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }

    /**
     * Left empty: moving the thumb does not seek, and the player seeks only once the drag ends in
     * `onStopTrackingTouch`.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
    }
}
