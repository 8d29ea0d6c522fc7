package fr.sydemex.albukharilistendownload;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;

/**
 * Runs the app as a user does: from the launcher, through the home list, into the player. The
 * host's media engine knows every track as {@link #LENGTH} ms long, prepared after
 * {@link #loading} ms.
 */
class UserSession {
    /**
     * The media engine reports this length for every source, whatever track the app asks for.
     */
    static final int LENGTH = 120_000;

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity home;
    ActivityController<NewPlayerActivity> controller;
    NewPlayerActivity player;
    /** The last MediaPlayer that the app created. */
    MediaPlayer media;
    /**
     * Read each time a source is prepared, so it must be set before open for that track to use it;
     * at 0, tracks prepare at once.
     */
    int loading;

    UserSession() {
        // The lambda reads loading when each source is looked up, not when the session is built.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, loading));
        // Each new player replaces the last, so media is always the most recently created one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> media = mediaPlayer);
    }

    /** Starts the activity that the launcher starts, and returns the titles that it lists. */
    ListView launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws if the launcher's class is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails if the launcher is any activity other than MainActivity.
        home = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        return home.findViewById(R.id.main_list);
    }

    /** Taps a title on the home screen and opens the player with the intent that it started. */
    NewPlayerActivity open(int position) throws ClassNotFoundException {
        ListView titles = launch();
        // A null convert view makes the adapter build a fresh row; the position doubles as the row
        // id.
        titles.performItemClick(titles.getAdapter().getView(position, null, titles), position, position);
        // Takes the intent the tap started off the queue; it is null if the tap started nothing.
        controller = Robolectric.buildActivity(NewPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return player = controller.get();
    }

    /** Opens the player and lets the track prepare. */
    NewPlayerActivity play(int position) throws ClassNotFoundException {
        open(position);
        // Advancing the clock by the loading delay is what lets the prepared state arrive.
        idle(loading);
        return player;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps a view of the player, then lets what it posted run. */
    void click(int id) {
        player.findViewById(id).performClick();
        // Runs only tasks already due, without moving the clock.
        idle(0);
    }

    String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    int icon(int id) {
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    ShadowMediaPlayer.State state() {
        return shadowOf(media).getState();
    }

    String title(int index) {
        return app.getResources().getStringArray(R.array.array)[index];
    }

    /**
     * For example, external storage, then the app name folder, then the title with ".mp3".
     */
    File localCopy(int index) {
        return new File(Environment.getExternalStorageDirectory(),
                app.getString(R.string.app_name) + File.separator + title(index) + ".mp3");
    }
}
