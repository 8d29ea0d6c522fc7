/*
 * Drives the player activity through a UserSession, from opening a track to leaving the player.
 * Each test acts through clicks, the listeners and shadows of system services (connectivity, audio
 * focus, telephony, notifications) and the media player shadow, then checks media state, button
 * icons, labels, toasts and dialogs. A track opened with a loading time lets a test act while it
 * is still preparing. The static offline helper is shared with the download tests.
 */
package fr.sydemex.albukharilistendownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.AppIndex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Playback, run from the launcher as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private final UserSession user = new UserSession();

    /**
     * Both mobile and Wi-Fi network info are set to null, so neither connection type is reported.
     */
    static void offline(UserSession user) {
        ConnectivityManager connectivity = user.app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    @Test
    public void streamsAfterTheWaitDialogAndTheLabelsFollow() throws Exception {
        // A 1 000 ms loading time keeps the track preparing long enough to see the wait dialog and
        // the title shown before playback.
        user.loading = 1_000;
        user.open(0);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        assertEquals(user.title(0), user.text(R.id.songTitle));

        // After the wait the dialog is gone and the stream from R.array.urls plays. The label
        // reads 0:03 and the bar 2: 3 000 ms of a 120 000 ms track gives 3 000 × 100 / 120 000 =
        // 2.5, cut down to 2 whole percent.
        user.idle(4_000);
        assertFalse(wait.isShowing());
        assertEquals(STARTED, user.state());
        assertEquals(user.app.getResources().getStringArray(R.array.urls)[0], shadowOf(user.media).getSourceUri().toString());
        assertEquals(R.drawable.btn_pause, user.icon(R.id.btnPlay));
        assertEquals("0:03", user.text(R.id.songCurrentDurationLabel));
        assertEquals("2:00", user.text(R.id.songTotalDurationLabel));
        assertEquals(2, ((SeekBar) user.player.findViewById(R.id.songProgressBar)).getProgress());
    }

    @Test
    public void localCopyIsPreferredOverTheStream() throws Exception {
        // The copy is an empty file at the local copy path; going offline shows that playback
        // needs no stream when a copy exists.
        File copy = user.localCopy(2);
        assertTrue(copy.getParentFile().mkdirs() && copy.createNewFile());
        offline(user);
        user.play(2);
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(user.media).getDataSource());
        assertEquals(STARTED, user.state());
        assertEquals(user.app.getString(R.string.surah_playing_internal_memory), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCopyOrConnectionItSaysSoAndStops() throws Exception {
        // With no copy and no connection the user gets a toast, no open dialog, the play icon and
        // no playback.
        offline(user);
        user.play(0);
        assertEquals(user.app.getString(R.string.you_must_be_connected), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.btn_play, user.icon(R.id.btnPlay));
        assertFalse(user.media.isPlaying());
    }

    @Test
    public void playPauseAndAPauseAskedWhileLoadingHoldsThatTrackAtPrepare() throws Exception {
        // A play click while loading asks for a pause: the icon turns to play, and once prepared
        // the player waits in PREPARED instead of starting.
        user.loading = 1_000;
        user.open(0);
        user.click(R.id.btnPlay);
        assertEquals(R.drawable.btn_play, user.icon(R.id.btnPlay));
        user.idle(1_000);
        assertEquals(PREPARED, user.state());

        // Later clicks toggle between STARTED with the pause icon and PAUSED with the play icon.
        user.click(R.id.btnPlay);
        assertEquals(STARTED, user.state());
        assertEquals(R.drawable.btn_pause, user.icon(R.id.btnPlay));
        user.click(R.id.btnPlay);
        assertEquals(PAUSED, user.state());
        assertEquals(R.drawable.btn_play, user.icon(R.id.btnPlay));

        // The held pause belonged to the track that was loading: the next track starts once it is
        // prepared.
        user.click(R.id.btnNext);
        user.idle(1_000);
        assertEquals(STARTED, user.state());
    }

    @Test
    public void fiveSecondStepsClampedAtZeroAndAtTheEnd() throws Exception {
        // Backward from 3 s stops at 0; two forward steps reach 10 000 ms and one backward step
        // returns to 5 000 ms.
        user.play(0);
        user.idle(3_000);
        user.click(R.id.btnBackward);
        assertEquals(0, user.media.getCurrentPosition());
        user.click(R.id.btnForward);
        user.click(R.id.btnForward);
        assertEquals(10_000, user.media.getCurrentPosition());
        user.click(R.id.btnBackward);
        assertEquals(5_000, user.media.getCurrentPosition());

        // Near the end, a forward step cannot pass the track: the pending seek is LENGTH itself.
        // The media player is captured first and the click goes straight to the view, so the seek
        // is checked on that same player.
        user.idle(113_000);
        MediaPlayer media = user.media;
        user.player.findViewById(R.id.btnForward).performClick();
        assertEquals(UserSession.LENGTH, shadowOf(media).getPendingSeek());
    }

    @Test
    public void draggingTheSeekBarSeeksToThatShare() throws Exception {
        user.play(0);
        SeekBar bar = user.player.findViewById(R.id.songProgressBar);
        // A drag is framed by start and stop tracking; 50 percent of the 120 000 ms track seeks to
        // 60 000 ms.
        user.player.onStartTrackingTouch(bar);
        bar.setProgress(50);
        user.player.onStopTrackingTouch(bar);
        user.idle(0);
        assertEquals(60_000, user.media.getCurrentPosition());
    }

    @Test
    public void nextAndPreviousWrapToTheFirst() throws Exception {
        // From the last track, next wraps to the first; previous on the first track stays there
        // instead of wrapping to the last.
        user.play(3);
        user.click(R.id.btnNext);
        assertEquals(user.title(0), user.text(R.id.songTitle));
        assertEquals(STARTED, user.state());
        user.click(R.id.btnNext);
        assertEquals(user.title(1), user.text(R.id.songTitle));
        user.click(R.id.btnPrevious);
        assertEquals(user.title(0), user.text(R.id.songTitle));
        user.click(R.id.btnPrevious);
        assertEquals(user.title(0), user.text(R.id.songTitle));
        assertEquals(STARTED, user.state());
    }

    @Test
    public void withShuffleNextAndTrackEndsPickAtRandom() throws Exception {
        user.play(0);
        // With shuffle on, eight next clicks are compared with the list order 1, 2, 3, 0, 1, 2, 3,
        // 0.
        user.click(R.id.btnShuffle);
        List<String> played = new ArrayList<>();
        List<String> inOrder = new ArrayList<>();
        for (int i = 1; i <= 8; i++) {
            user.click(R.id.btnNext);
            played.add(user.text(R.id.songTitle));
            inOrder.add(user.title(i % 4));
        }
        // Eight tracks in list order by chance: one time in 65 536.
        assertNotEquals(inOrder, played);

        // A track end under shuffle also moves on: a new media player is in use, and it is
        // playing.
        MediaPlayer ended = user.media;
        user.idle(UserSession.LENGTH);
        assertNotSame(ended, user.media);
        assertEquals(STARTED, user.state());
    }

    @Test
    public void repeatAndShuffleTurnEachOtherOff() throws Exception {
        user.play(0);
        // Repeat on, then shuffle on turns repeat off; repeat on again turns shuffle off, and a
        // second repeat click turns repeat off with its toast.
        user.click(R.id.btnRepeat);
        assertEquals(user.app.getString(R.string.repeat_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_repeat_focused, user.icon(R.id.btnRepeat));
        user.click(R.id.btnShuffle);
        assertEquals(user.app.getString(R.string.shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_shuffle_focused, user.icon(R.id.btnShuffle));
        assertEquals(R.drawable.btn_repeat, user.icon(R.id.btnRepeat));
        user.click(R.id.btnRepeat);
        assertEquals(R.drawable.btn_shuffle, user.icon(R.id.btnShuffle));
        user.click(R.id.btnRepeat);
        assertEquals(user.app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_repeat, user.icon(R.id.btnRepeat));
    }

    @Test
    public void atATracksEndRepeatReplaysItElseTheNextPlaysThenTheFirst() throws Exception {
        user.play(2);
        user.click(R.id.btnRepeat);
        // With repeat on, the end of track 2 replays it on a new media player, not the ended one.
        MediaPlayer ended = user.media;
        user.idle(UserSession.LENGTH);
        assertEquals(user.title(2), user.text(R.id.songTitle));
        assertNotSame(ended, user.media);
        assertEquals(STARTED, user.state());

        // With repeat off, the end of track 2 plays 3, and the end of 3 wraps to 0.
        user.click(R.id.btnRepeat);
        user.idle(UserSession.LENGTH);
        assertEquals(user.title(3), user.text(R.id.songTitle));
        user.idle(UserSession.LENGTH);
        assertEquals(user.title(0), user.text(R.id.songTitle));
        assertEquals(STARTED, user.state());
    }

    @Test
    public void playlistPlaysTheTappedTitleAndCloses() throws Exception {
        user.play(0);
        user.click(R.id.btn_playlist);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView titles = dialog.findViewById(R.id.dialog_playlist_list_listview_category);
        assertEquals(4, titles.getAdapter().getCount());
        // A tap on row 2 plays track 2 and dismisses the list; the close image dismisses the list
        // with no choice made.
        titles.performItemClick(titles.getAdapter().getView(2, null, titles), 2, 2);
        user.idle(0);
        assertFalse(dialog.isShowing());
        assertEquals(user.title(2), user.text(R.id.songTitle));
        assertEquals(STARTED, user.state());

        user.click(R.id.btn_playlist);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.dialog_playlist_imageview_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void focusLossAndCallsPauseAndFocusGainAndIdleResume() throws Exception {
        user.play(0);
        // The listener from the player's last focus request is called directly to simulate focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(user.player.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Each kind of loss, the duckable one included, pauses and shows the play icon; a gain
        // then resumes with the pause icon.
        for (int loss : new int[]{AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK}) {
            focus.onAudioFocusChange(loss);
            assertEquals(PAUSED, user.state());
            assertEquals(R.drawable.btn_play, user.icon(R.id.btnPlay));
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(STARTED, user.state());
            assertEquals(R.drawable.btn_pause, user.icon(R.id.btnPlay));
        }

        // Ringing and off-hook pause playback, and idle resumes it; each call state is checked
        // after user.idle(0).
        TelephonyManager telephony = user.player.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        user.idle(0);
        assertEquals(PAUSED, user.state());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        user.idle(0);
        assertEquals(STARTED, user.state());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        user.idle(0);
        assertEquals(PAUSED, user.state());

        // A click resumes and ringing pauses again, then the activity is destroyed; the idle state
        // that follows must not restart playback, so the icon keeps showing play.
        user.click(R.id.btnPlay);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        user.idle(0);
        user.controller.pause().stop().destroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        user.idle(0);
        assertEquals(R.drawable.btn_play, user.icon(R.id.btnPlay));
    }

    @Test
    public void focusRegainedWhileLoadingLetsTheTrackStartWhenPrepared() throws Exception {
        user.loading = 1_000;
        user.open(0);
        // With EMULATE, calls made in a state that does not allow them get the shadow's emulated
        // device behaviour, so a resume tried on a focus gain during loading cannot pass
        // unnoticed.
        shadowOf(user.media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(user.player.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        // Loss and gain both arrive before preparing ends; the track must still start once
        // prepared, with its title unchanged.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        user.idle(1_000);
        assertEquals(STARTED, user.state());
        assertEquals(user.title(0), user.text(R.id.songTitle));
    }

    @Test
    public void homeButtonReturnsHomeAndStopsPlayback() throws Exception {
        user.play(0);
        // Home starts the launcher activity with FLAG_ACTIVITY_CLEAR_TOP as its only flag, stops
        // the media player and finishes the player.
        user.click(R.id.btn_home);
        Intent home = shadowOf(user.player).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertEquals(STOPPED, user.state());
        assertTrue(user.player.isFinishing());
    }

    @Test
    public void backKeyReleasesClearsTheNotificationAndFinishes() throws Exception {
        user.play(0);
        NotificationManager notifications = user.app.getSystemService(NotificationManager.class);
        // The playback notification is ongoing and reopens the player with exactly CLEAR_TOP and
        // SINGLE_TOP.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewPlayerActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());

        // Back is consumed: the media player reaches END, the released state, the notification is
        // cancelled and the activity finishes.
        assertTrue(user.player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(END, user.state());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(user.player.isFinishing());
        // The controller is run through the rest of the lifecycle to end the activity.
        user.controller.pause().stop().destroy();
    }

    @Test
    public void adBannerLoadsAndIndexingRunsFromStartToStop() throws Exception {
        // ended is a static field, cleared here so that a value left by another test cannot
        // satisfy the null check below.
        AppIndex.AppIndexApi.ended = null;
        user.play(0);
        AdView banner = user.player.findViewById(R.id.adView);
        // The banner's loaded request lists two test devices, and indexing has started but not
        // ended while the activity runs.
        assertEquals(2, banner.getLoadedRequest().testDevices.size());
        assertTrue(AppIndex.AppIndexApi.client.isConnected());
        assertEquals("NewPlayer Page", AppIndex.AppIndexApi.started.name);
        assertNull(AppIndex.AppIndexApi.ended);

        // Pausing and stopping disconnects the client and ends the same page.
        user.controller.pause().stop();
        assertFalse(AppIndex.AppIndexApi.client.isConnected());
        assertEquals("NewPlayer Page", AppIndex.AppIndexApi.ended.name);
    }
}
