package com.tormenix.forshared;

import static com.tormenix.forshared.TestHttp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormenix.forshared.activity.DownloadList;
import com.tormenix.forshared.activity.ListFiles;
import com.tormenix.forshared.activity.MainActivity;
import com.tormenix.forshared.activity.MusicPlayer;
import com.tormenix.forshared.activity.Search;
import com.tormenix.forshared.activity.ViewFiles;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.dm.DownloadService;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stub.StubServer;

/**
 * The app against the replacement server over stubs/samples: login, search in both tabs, the file
 * list, details, download and play, each answer computed from the sample files.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which stub.port() reports.
        stub = new StubServer(0, new File("stubs/samples"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.port()));
    }

    @After
    public void tearDown() {
        stub.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void searchShowsDownloadsAndPlaysASample() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With storage permission already granted, the chain goes straight on from the token to
        // MainPage.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Method next = MainActivity.class.getDeclaredMethod("checkUpdate");
        next.setAccessible(true);
        // Calls the step after the signature check directly, since under Robolectric the check
        // stops the chain.
        next.invoke(main);
        // Peeking leaves the started intent in place for the next line to take.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("com.tormenix.forshared.activity.MainPage", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Search search = Robolectric.buildActivity(Search.class, new Intent().putExtra("query", "summer")).setup().get();
        View shared = search.getSupportFragmentManager().getFragments().get(0).getView();
        await(() -> SearchTest.list(shared).getAdapter().getItemCount() == 1);
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(1);
        View google = search.getSupportFragmentManager().getFragments().get(1).getView();
        await(() -> SearchTest.list(google).getAdapter().getItemCount() == 1);
        SearchTest.tapRow(SearchTest.list(google), 0);
        String fileid = shadowOf(search).getNextStartedActivity().getStringExtra("fileid");
        SearchTest.tapRow(SearchTest.list(shared), 0);
        // Both tabs lead to the same file.
        assertEquals(fileid, shadowOf(search).getNextStartedActivity().getStringExtra("fileid"));

        ListFiles files = Robolectric.buildActivity(ListFiles.class).setup().get();
        await(() -> SearchTest.list(files.getWindow().getDecorView()).getAdapter().getItemCount() == 4);

        File folder = new File(app.getCacheDir(), "music");
        // Sends downloads to a "music" folder in the app's cache dir, so the test knows where the
        // file lands.
        new SmartPreferences(app).updateSavePath(folder.getPath(), false);
        ViewFiles details = Robolectric.buildActivity(ViewFiles.class, new Intent().putExtra("fileid", fileid)).setup().get();
        // The thumbnail appearing shows that the details have finished loading.
        await(() -> ((ImageView) details.findViewById(R.id.thumbPicture)).getDrawable() != null);
        assertEquals("The Sunrays - Summer Song.mp3", ((TextView) details.findViewById(R.id.title)).getText().toString());
        String id3 = ((TextView) details.findViewById(R.id.exifContent)).getText().toString();
        // The full tag text is the failure message, so a mismatch shows what was read.
        assertTrue(id3, id3.contains("Title : Summer Song\n") && id3.contains("Year : 2019\n") && id3.contains("Bitrate : 64 kbps\n")
                && id3.contains("Sample Rate : 44100\n") && id3.contains("Genre : Pop\n"));

        details.findViewById(R.id.menuPlay).performClick();
        // Play opens the stream preview URL built from the file id.
        assertEquals("http://api.4shared.com/preview/" + fileid + ".mp3", shadowOf(details).getNextStartedActivity().getStringExtra("audioUrl"));
        details.findViewById(R.id.menuDownload).performClick();
        // Robolectric records startService calls instead of running them, so the loop hands each
        // recorded intent to a service built here until the database marks the file FINISHED.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadDB db = new DownloadDB(app);
        await(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) service.onStartCommand(intent, 0, 1);
            return "FINISHED".equals(db.getState(fileid));
        });
        File song = new File(folder, "The Sunrays - Summer Song.mp3");
        // The saved file must match the sample's byte length, so the download is complete.
        assertEquals(new File("stubs/samples", song.getName()).length(), song.length());

        DownloadList list = Robolectric.buildActivity(DownloadList.class).setup().get();
        View row = SearchTest.list(list.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView;
        // The row shows the MIME type and the size in KB.
        assertEquals("audio/mpeg | 24 KB", ((TextView) row.findViewById(R.id.fileinfo)).getText().toString());
        row.findViewById(R.id.layout_play_text).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        // A downloaded song plays from its local path.
        assertEquals(song.getPath(), play.getStringExtra("audioUrl"));

        // Registers the local file with ShadowMediaPlayer so it can prepare and play, with a 3000
        // ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MusicPlayer player = Robolectric.buildActivity(MusicPlayer.class, play).setup().get();
        await(() -> !player.isFinishing() && player.isPlaying());
    }
}
