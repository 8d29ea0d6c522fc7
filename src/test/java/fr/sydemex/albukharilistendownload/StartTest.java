/*
 * Follows the first user path end to end. The home list is checked row by row against
 * R.array.array, then the second title is played. The player's intent extras, the stream URI, the
 * shown title, the media state and the text of the first notification are all checked against that
 * same track.
 */
package fr.sydemex.albukharilistendownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

/**
 * The start: the launcher opens the home screen, a tap on a title opens the player on it, and it
 * plays. Prints what a user sees on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherHomeTapPlays() throws Exception {
        UserSession user = new UserSession();
        ListView titles = user.launch();
        String[] expected = user.app.getResources().getStringArray(R.array.array);
        assertEquals(expected.length, titles.getAdapter().getCount());
        // Each row is built with a fresh view from the adapter and compared by index with the
        // title array.
        for (int i = 0; i < titles.getAdapter().getCount(); i++) {
            String shown = ((TextView) titles.getAdapter().getView(i, null, titles).findViewById(R.id.row_title)).getText().toString();
            System.out.println("Home: " + shown);
            assertEquals(expected[i], shown);
        }

        // play(1) stands for a tap on the second title: the extras carry position 1 and the whole
        // URL list, so the list size matches the title count.
        user.play(1);
        Intent intent = user.player.getIntent();
        ArrayList<String> urls = (ArrayList<String>) intent.getSerializableExtra("list");
        assertEquals(1, intent.getIntExtra("position", -1));
        assertEquals(user.app.getResources().getStringArray(R.array.urls)[1], shadowOf(user.media).getSourceUri().toString());
        assertEquals(expected.length, urls.size());

        NotificationManager notifications = (NotificationManager) user.app.getSystemService(NotificationManager.class);
        // The text of the first notification must equal the title of the track playing.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        String notificationText = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        System.out.println("Player: " + user.text(R.id.songTitle) + ", playing: " + user.media.isPlaying()
                + ", notification: " + notificationText);
        assertEquals(expected[1], user.text(R.id.songTitle));
        assertEquals(ShadowMediaPlayer.State.STARTED, user.state());
        assertEquals(expected[1], notificationText);
    }
}
