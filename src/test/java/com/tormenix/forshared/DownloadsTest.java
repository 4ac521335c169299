/*
 * Robolectric tests that drive downloads end to end against a local HTTP stub: DownloadDB records,
 * DownloadService commands, the progress dialog, the DownloadList rows and the folder picker.
 * Intents the app starts are not run by themselves. deliver passes each queued service intent to
 * the one service built in setUp, and awaitState polls until record F1 reaches a state. The
 * stubbed file is served in two halves with a latch between them, so a test can see a download
 * stopped half way and then let it finish.
 */
package com.tormenix.forshared;

import static com.tormenix.forshared.TestHttp.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tormenix.forshared.activity.DownloadList;
import com.tormenix.forshared.activity.DownloadProgress;
import com.tormenix.forshared.activity.MainActivity;
import com.tormenix.forshared.activity.MainPage;
import com.tormenix.forshared.activity.ViewFiles;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.dm.DownloadService;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The download service, its records, the progress dialog, the downloads list
 * and the download folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * The file URL every stubbed download uses; setUp registers a handler for its path.
     */
    static final String URL = "http://files.4shared.com/F1.mp3";
    /**
     * Shared by all tests and refilled with 7s in setUp, so comparisons have known content. 65536
     * bytes split evenly into two halves of 32768.
     */
    static final byte[] CONTENT = new byte[65536];
    /**
     * The first, unranged answer waits on this after its first half. Counting it down lets that
     * answer finish, and tearDown always counts it down so no stub thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    @Rule
    public final TestHttp http = new TestHttp();
    private Application app;
    private DownloadDB db;
    private DownloadService service;
    File folder;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(CONTENT, (byte) 7);
        app = RuntimeEnvironment.getApplication();
        db = new DownloadDB(app);
        folder = new File(app.getCacheDir(), "music");
        // Sends downloads straight into the cache folder with the copy step off, so finished files
        // land directly in folder.
        new SmartPreferences(app).updateSavePath(folder.getPath(), false);
        // The first answer stops half way until the test lets it go on; a Range gets the rest.
        http.on("files.4shared.com/F1.mp3", (exchange, body) -> {
            // The offset is the digits of the Range header, so "bytes=32768-" gives 32768. No
            // header means a fresh download from 0.
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // The full remaining length is declared up front, with 200 for a fresh request and 206
            // for a ranged one.
            exchange.sendResponseHeaders(range == null ? 200 : 206, CONTENT.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                // First half of the remaining bytes, flushed so the client can write it to disk
                // before the pause; from offset 0 that is 32768 bytes.
                out.write(CONTENT, from, (CONTENT.length - from) / 2);
                out.flush();
                // Only the unranged answer waits, so a resumed request streams straight through.
                if (range == null) release.await(10, TimeUnit.SECONDS);
                // The rest is computed as remaining minus half, so an odd remainder loses no byte.
                out.write(CONTENT, from + (CONTENT.length - from) / 2, CONTENT.length - from - (CONTENT.length - from) / 2);
            }
        });
        Robolectric.buildActivity(MainActivity.class).setup();
        // The service is created directly and never through startService, so every command reaches
        // it only through onStartCommand calls made by the test.
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        release.countDown();
    }

    /** Hands the services the app started to the running DownloadService. */
    void deliver() {
        Intent intent;
        // Loops until the queue is empty, so intents started while earlier ones are handled are
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    void command(String action) {
        // Commands always target record F1, the id all tests use, with flags 0 and start id 1.
        service.onStartCommand(new Intent(action).putExtra("fileid", "F1"), 0, 1);
    }

    void awaitState(String state) {
        // Pending intents are delivered on every poll before the state is read, so a state reached
        // only through a queued intent can still be seen.
        await(() -> {
            deliver();
            return state.equals(db.getState("F1"));
        });
    }

    /**
     * Covers the ViewFiles path. The file's API record gives URL as downloadUrl, and the download
     * button appears once loading is done. A click both records that URL and shows a
     * DownloadProgress dialog while the answer is still held half way. Releasing the latch lets
     * the service finish, after which the file must match CONTENT byte for byte and the dialog's
     * state text must read FINISHED.
     */
    @Test
    public void downloadInViewFilesRecordsAndStartsTheServiceThenItFinishes() throws Exception {
        ViewFilesTest.serveFile(http, "Song.mp3", "audio/mpeg");
        // A stored token pair gives the screen credentials for its API call.
        new SmartPreferences(app).updateToken("t", "s");
        http.on("api.4shared.com/v1_2/files/F1", "{\"id\": \"F1\", \"name\": \"Song.mp3\", \"size\": 65536, \"modified\": \"2024-01-02T03:04:05Z\","
                + "\"downloadUrl\": \"" + URL + "\"}");
        ViewFiles activity = ViewFilesTest.open().get();
        await(() -> activity.findViewById(R.id.menuDownload).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.menuDownload).performClick();
        assertEquals(URL, db.getDataDownload("F1").get("url"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgress);

        release.countDown();
        awaitState("FINISHED");
        assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(new File(folder, "Song.mp3")));
        TextView state = ShadowDialog.getLatestDialog().findViewById(R.id.state_text);
        // The dialog's text updates on its own timing, so it is polled instead of read once.
        await(() -> "FINISHED".equals(state.getText().toString()));
    }

    /**
     * Checks that a paused download resumes from the bytes already on disk instead of starting
     * over.
     */
    @Test
    public void pauseThenResumeAsksForTheRestWithARange() throws Exception {
        db.add("F1", URL, "Song.mp3", "", CONTENT.length, "", folder.getPath(), "audio/mpeg", "");
        command(DownloadService.DOWNLOAD_START);
        File file = new File(folder, "Song.mp3");
        // Waits until the first half, 32768 bytes, is on disk while the stub holds back the rest.
        await(() -> file.length() == CONTENT.length / 2);
        command(DownloadService.DOWNLOAD_PAUSE);
        assertEquals("PAUSE", db.getState("F1"));
        // Released only after the pause is recorded, so the held answer's second half comes after
        // the download was paused.
        release.countDown();

        command(DownloadService.DOWNLOAD_RESUME);
        awaitState("FINISHED");
        // Half of 65536 is 32768, so the resumed request must ask for bytes=32768- onward.
        assertTrue(http.requests.stream().anyMatch(r -> r.contains(" bytes=32768- ")));
        assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(file));
    }

    /**
     * Checks how a failure is recorded and then shown in the downloads list.
     */
    @Test
    public void aFailingUrlEndsFailedWithItsMessage() {
        // No handler is registered for this path, and the assertions expect a 404 whose status
        // line becomes the record's message.
        db.add("F1", "http://files.4shared.com/gone.mp3", "Song.mp3", "", 10, "", folder.getPath(), "audio/mpeg", "");
        command(DownloadService.DOWNLOAD_START);
        awaitState("FAILED");
        assertEquals("HTTP 404 Not Found", db.getMsg("F1"));

        DownloadList screen = Robolectric.buildActivity(DownloadList.class).setup().get();
        View row = SearchTest.list(screen.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView;
        // Tapping a failed row shows its message as a toast and opens the row's menu.
        row.findViewById(R.id.layout_content).performClick();
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_menu).getVisibility());
        row.findViewById(R.id.startPause).performClick();
        // The start button queues DOWNLOAD_START on the app; it is read from the started-service
        // queue and never delivered.
        assertEquals(DownloadService.DOWNLOAD_START, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Checks that a file already present and verified skips the download.
     */
    @Test
    public void anExistingVerifiedFileIsRecordedFinishedWithoutADownload() throws Exception {
        ViewFilesTest.serveFile(http, "Song.mp3", "audio/mpeg");
        new SmartPreferences(app).updateToken("t", "s");
        // The file is written in advance, so the click finds it already present. The test then
        // expects a FINISHED record, an UPDATE intent as the next queued service, and no request
        // to a download path.
        FileUtils.writeStringToFile(new File(folder, "Song.mp3"), "hello", StandardCharsets.UTF_8);
        ViewFiles activity = ViewFilesTest.loaded();
        activity.findViewById(R.id.menuDownload).performClick();
        assertEquals("FINISHED", db.getState("F1"));
        assertEquals(DownloadService.DOWNLOAD_UPDATE, shadowOf(app).getNextStartedService().getAction());
        assertTrue(http.requests.stream().noneMatch(r -> r.startsWith("api.4shared.com/download")));
    }

    /**
     * Checks how the list shows finished and running rows, and that discarding a running download
     * removes its record and file.
     */
    @Test
    public void downloadsListShowsRowsAndDiscardStopsAndDeletes() throws Exception {
        // F0 is a finished record whose file exists, set up directly in the database. F1 is
        // started and held half way, so the list shows one finished row and one running row.
        FileUtils.writeStringToFile(new File(folder, "Done.mp3"), "hello", StandardCharsets.UTF_8);
        db.add("F0", URL, "Done.mp3", "", 5, "", folder.getPath(), "audio/mpeg", ViewFilesTest.MD5);
        db.updateState("FINISHED", "F0");
        db.add("F1", URL, "Song.mp3", "", CONTENT.length, "", folder.getPath(), "audio/mpeg", "");
        command(DownloadService.DOWNLOAD_START);
        File file = new File(folder, "Song.mp3");
        await(() -> file.length() == CONTENT.length / 2);

        DownloadList screen = Robolectric.buildActivity(DownloadList.class).setup().get();
        RecyclerView list = SearchTest.list(screen.getWindow().getDecorView());
        View finished = list.findViewHolderForAdapterPosition(0).itemView;
        View running = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, finished.findViewById(R.id.fileinfo).getVisibility());
        assertEquals(View.GONE, finished.findViewById(R.id.processbar).getVisibility());
        // Progress is shown in KB: 32768 of 65536 bytes reads as 32 KB of 64 KB.
        assertEquals("32 KB of 64 KB", ((TextView) running.findViewById(R.id.progress_text)).getText().toString());
        assertEquals("DOWNLOADING", ((TextView) running.findViewById(R.id.state_text)).getText().toString());
        // A holder of the finished row, bound again to the running row, no longer plays the finished file.
        RecyclerView.ViewHolder recycled = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().bindViewHolder(recycled, 1);
        recycled.itemView.findViewById(R.id.layout_play_text).performClick();
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        running.findViewById(R.id.startPause).performClick();
        // Taking the PAUSE intent off the queue here means deliver below never hands it to the
        // service.
        assertEquals(DownloadService.DOWNLOAD_PAUSE, shadowOf(app).getNextStartedService().getAction());
        // Discard asks for confirmation. The positive button starts the removal, and deliver keeps
        // passing intents on until the F1 record is gone.
        running.findViewById(R.id.layout_discard_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> {
            deliver();
            return !db.check("F1");
        });
        // The partial file is deleted and the adapter keeps only the F0 row.
        assertFalse(file.exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /**
     * Walks the folder picker: the downloads menu item, the tutorial dismissed for good, a
     * storage-framework tree picked, then a download through that folder and its discard.
     */
    @Test
    public void pickedFolderGetsDownloadsThroughTheDownloadsFolder() throws Exception {
        MainPage page = Robolectric.buildActivity(MainPage.class).setup().get();
        shadowOf(page).clickMenuItem(R.id.menu_downloads);
        assertEquals(DownloadList.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        shadowOf(page).clickMenuItem(R.id.menu_folder);
        // Idles the main looper so the tutorial dialog fragment is attached before it is looked up
        // by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment tutorial = (DialogFragment) page.getFragmentManager().findFragmentByTag("storageframework");
        // Checking "don't show" before continuing must clear the tutorial flag, which is asserted
        // after the picker intent.
        tutorial.getDialog().findViewById(R.id.dontshow).performClick();
        tutorial.getDialog().findViewById(R.id.buttonContinue).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(page).getNextStartedActivityForResult().intent.getAction());
        assertFalse(new SmartPreferences(app).getSAFtutorial());

        // With the flag cleared, the second tap opens the picker directly, without the tutorial.
        shadowOf(page).clickMenuItem(R.id.menu_folder);
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        // The picked tree for primary:Music/Picked must map to Music/Picked under external
        // storage. copyFile must be set too, because downloads to a picked folder go through
        // Downloads.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Music/Picked");
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        String savePath = Environment.getExternalStorageDirectory() + "/Music/Picked";
        assertEquals(savePath, new SmartPreferences(app).getSavePath());
        assertTrue(new SmartPreferences(app).getCopyFile());

        db.add("F1", URL, "Song.mp3", "", CONTENT.length, "", savePath, "audio/mpeg", "");
        command(DownloadService.DOWNLOAD_START);
        release.countDown();
        awaitState("FINISHED");
        // The file ends up in the picked folder, and no copy remains in the public Downloads
        // folder.
        assertArrayEquals(CONTENT, FileUtils.readFileToByteArray(new File(savePath, "Song.mp3")));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Song.mp3").exists());

        DownloadList screen = Robolectric.buildActivity(DownloadList.class).setup().get();
        SearchTest.list(screen.getWindow().getDecorView()).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_discard_text).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the discard finish before its effects are checked: both the record and the
        // copied file must be gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db.check("F1"));
        assertFalse(new File(savePath, "Song.mp3").exists());
    }
}
