package com.tormenix.forshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.tormenix.forshared.activity.MusicPlayer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 7: the player, for one track and for a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private static final String PLAYLIST = "{\"list\": [{\"audioUrl\": \"http://a/1.mp3\", \"audioThumb\": \"\", \"audioTitle\": \"One\"},"
            + "{\"audioUrl\": \"http://a/2.mp3\", \"audioThumb\": \"\", \"audioTitle\": \"Two\"}]}";

    @Before
    public void knownSources() {
        for (String url : new String[]{"http://a/1.mp3", "http://a/2.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    private static MusicPlayer play(Intent intent) {
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static MediaPlayer mediaPlayer(MusicPlayer player) throws Exception {
        Field field = MusicPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(player);
    }

    @Test
    public void singleTrackPlaysWhenPreparedAndClosesWhenDone() throws Exception {
        MusicPlayer player = play(new Intent().putExtra("audioUrl", "http://a/1.mp3").putExtra("audioTitle", "One"));
        assertTrue(mediaPlayer(player).isPlaying());
        assertEquals("One", player.getSupportActionBar().getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(player.isFinishing());
        assertEquals(null, shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void playlistMovesOnAndClosesAfterTheLastEntry() throws Exception {
        MusicPlayer first = play(new Intent().putExtra("playlist", PLAYLIST).putExtra("position", 0));
        assertTrue(mediaPlayer(first).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertTrue(first.isFinishing());
        assertEquals(1, next.getIntExtra("position", -1));

        MusicPlayer last = play(next);
        shadowOf(mediaPlayer(last)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(last.isFinishing());
        assertEquals(null, shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void badPlaylistPositionShowsTheErrorAndCloses() {
        MusicPlayer player = play(new Intent().putExtra("playlist", PLAYLIST).putExtra("position", 5));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: org.json.JSONException"));
        assertTrue(player.isFinishing());
        assertFalse(player.isChangingConfigurations());
    }
}
