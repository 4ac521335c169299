/*
 * Drives the player activity against Robolectric's ShadowMediaPlayer, which only accepts sources
 * first registered with addMediaInfo or addException. Each test idles the main looper so the
 * prepare, completion and error callbacks run. It reads the activity's private mediaPlayer field
 * by reflection to check the real player state. It then checks how the activity ends: finishing
 * with nothing started for a single track or the last playlist entry, or starting itself at the
 * next position otherwise.
 */
package com.tormenix.forshared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import com.tormenix.forshared.activity.MusicPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The player, for one track and for a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    /**
     * Starts the local server for each test; only the thumbnail test adds a route.
     */
    @Rule
    public final TestHttp http = new TestHttp();

    /**
     * Two entries with empty thumbnails, so position 0 has a next entry and position 1 is the
     * last.
     */
    private static final String PLAYLIST = "{\"list\": [{\"audioUrl\": \"http://a/1.mp3\", \"audioThumb\": \"\", \"audioTitle\": \"One\"},"
            + "{\"audioUrl\": \"http://a/2.mp3\", \"audioThumb\": \"\", \"audioTitle\": \"Two\"}]}";

    @Before
    public void knownSources() {
        // A duration of 600000 ms is ten minutes, so the tests idle for eleven minutes to pass the
        // end and fire completion.
        for (String url : new String[]{"http://a/1.mp3", "http://a/2.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    private static MusicPlayer play(Intent intent) {
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, intent).setup().get();
        // Runs the callbacks posted during setup, so playback has already started when the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static MediaPlayer mediaPlayer(MusicPlayer player) throws Exception {
        // The lookup is by name, so renaming the activity's field breaks every test that uses this
        // helper.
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
        // A single track ends by finishing alone, starting no other activity.
        assertEquals(null, shadowOf(player).getNextStartedActivity());
    }

    @Test
    public void playlistMovesOnAndClosesAfterTheLastEntry() throws Exception {
        MusicPlayer first = play(new Intent().putExtra("playlist", PLAYLIST).putExtra("position", 0));
        assertTrue(mediaPlayer(first).isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        Intent next = shadowOf(first).getNextStartedActivity();
        assertTrue(first.isFinishing());
        // Completion of entry 0 starts the player again with position 1.
        assertEquals(1, next.getIntExtra("position", -1));

        MusicPlayer last = play(next);
        // An error on the last entry closes the activity with nothing started, just as completion
        // would.
        shadowOf(mediaPlayer(last)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(last.isFinishing());
        assertEquals(null, shadowOf(last).getNextStartedActivity());
    }

    @Test
    public void backWhileTheThumbnailLoadsClosesWithoutPlayingAndReleasesThePlayer() throws Exception {
        // The latch holds the thumbnail response until after Back, so Back arrives while the
        // thumbnail is still loading; the handler waits at most ten seconds and then answers 404.
        CountDownLatch answer = new CountDownLatch(1);
        http.on("img.test/t.png", (exchange, body) -> {
            answer.await(10, TimeUnit.SECONDS);
            TestHttp.send(exchange, 404, "");
        });
        ActivityController<MusicPlayer> controller = Robolectric.buildActivity(MusicPlayer.class,
                new Intent().putExtra("audioUrl", "http://a/1.mp3").putExtra("audioThumb", "http://img.test/t.png")).setup();
        MediaPlayer mediaPlayer = mediaPlayer(controller.get());
        // As on a device, stop() outside the states that allow it throws.
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        answer.countDown();
        // Gives the late thumbnail answer time to be handled; the player must still be IDLE, so it
        // was never prepared or started.
        TestHttp.runMainLooperForASecond();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mediaPlayer).getState());
        controller.pause().stop().destroy();
        // Destroying the activity must bring the player to END, its released state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    @Test
    public void badPlaylistPositionOrUnreadableUrlShowsTheErrorAndCloses() {
        // Position 5 is past the two entries, so reading that entry fails with a JSONException,
        // shown in the error toast.
        MusicPlayer player = play(new Intent().putExtra("playlist", PLAYLIST).putExtra("position", 5));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: org.json.JSONException"));
        assertTrue(player.isFinishing());
        // The activity is not being rebuilt for a configuration change, so finishing really closes
        // it.
        assertFalse(player.isChangingConfigurations());

        // With this exception registered, setting this source as the data source throws
        // IOException("gone"), and the toast shows "Error: " followed by the exception text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://a/gone.mp3"), new IOException("gone"));
        player = play(new Intent().putExtra("audioUrl", "http://a/gone.mp3"));
        assertEquals("Error: java.io.IOException: gone", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
    }
}
