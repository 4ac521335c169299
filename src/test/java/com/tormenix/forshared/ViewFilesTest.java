/*
 * Runs the ViewFiles screen under Robolectric against canned answers registered on the TestHttp
 * rule, so no real network is reached. serveFile registers the chain the screen walks: the app
 * server's "viewFiles" answer points at the file-info call on the API host, and the thumbnail call
 * redirects with 302 to a PNG. open() starts the activity for file id F1. loaded() then waits
 * until the Play button is visible. Each test overrides one of these answers, or the stored
 * tokens, to steer the screen into an error path.
 */
package com.tormenix.forshared;

import static com.tormenix.forshared.TestHttp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.tormenix.forshared.activity.MusicPlayer;
import com.tormenix.forshared.activity.ViewFiles;
import com.tormenix.forshared.db.DownloadDB;
import com.tormenix.forshared.utils.SmartPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A file's details, its thumbnail, play and the rate dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewFilesTest {

    /**
     * The local copy written in the play test holds "hello", so its digest equals the md5 the API
     * reports and the one stored in DownloadDB.
     */
    static final String MD5 = "5d41402abc4b2a76b9719d911017c592"; // of "hello"
    @Rule
    public final TestHttp http = new TestHttp();

    /**
     * Runs before every test, so each test starts with a token pair stored. The missing-tokens
     * test overwrites it with empty strings.
     */
    @Before
    public void setUp() {
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateToken("t", "s");
    }

    /** The app server and the API for one file; the thumbnail redirects to a small PNG. */
    static void serveFile(TestHttp http, String name, String mimeType) {
        // The url and url_thumb values point at the API host, so the screen's next calls land on
        // the two handlers registered below.
        http.on("viewFiles", "{\"error\": false, \"xclient\": \"app\", \"url\": \"http://api.4shared.com/v1_2/files/F1\", \"oauth\": \"o\","
                + "\"url_thumb\": \"http://api.4shared.com/v1_2/files/F1/thumbnail\", \"oauth_thumb\": \"o\", \"url_qrcode\": \"q\"}");
        // The test expects "size": 5 to show as "5 B", length 3720 to show as "01:02" and bitrate
        // 128 as "128 kbps". It expects year "98" not to be shown at all.
        http.on("api.4shared.com/v1_2/files/F1", "{\"id\": \"F1\", \"name\": \"" + name + "\", \"size\": 5, \"modified\": \"2024-01-02T03:04:05Z\","
                + "\"md5\": \"" + MD5 + "\", \"mimeType\": \"" + mimeType + "\", \"downloads\": 4, \"description\": \"A song\","
                + "\"thumbnailUrl\": \"http://api.4shared.com/small.png\", \"previewUrl\": \"http://api.4shared.com/preview/F1\","
                + "\"downloadUrl\": \"http://api.4shared.com/download/F1\","
                + "\"id3\": {\"title\": \"Song\", \"year\": \"98\", \"bitrate\": \"128\", \"length\": \"3720\"}}");
        // Answers the HD thumbnail call with a bare 302 to hd.png, so fetching the image takes a
        // second request.
        http.on("api.4shared.com/v1_2/files/F1/thumbnail", (exchange, body) -> {
            exchange.getResponseHeaders().add("Location", "http://api.4shared.com/hd.png");
            TestHttp.send(exchange, 302, "");
        });
        http.on("api.4shared.com/hd.png", ViewFilesTest::png);
    }

    /**
     * Serves a real PNG: a 4x8 bitmap is compressed in memory first, so the exact byte count can
     * go into the response headers before the body. The request body is ignored.
     */
    static void png(HttpExchange exchange, String body) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /**
     * setup() drives the activity through create, start and resume. The "fileid" extra F1 matches
     * the id every canned answer uses.
     */
    static ActivityController<ViewFiles> open() {
        return Robolectric.buildActivity(ViewFiles.class, new Intent().putExtra("fileid", "F1")).setup();
    }

    static ViewFiles loaded() {
        ViewFiles activity = open().get();
        // Treats the Play button turning visible as the point where the file's details are on
        // screen.
        await(() -> activity.findViewById(R.id.menuPlay).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String text(ViewFiles activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowInfoId3AndTheHdThumbnailThenTheRateDialogOnce() {
        serveFile(http, "Song.mp3", "audio/mpeg");
        ViewFiles activity = loaded();
        assertEquals("Song.mp3", text(activity, R.id.title));
        // fileinfo is expected to start with the description, then the id line.
        assertTrue(text(activity, R.id.fileinfo).startsWith("A song\nFile ID : F1\n"));
        assertTrue(text(activity, R.id.fileinfo).contains("Size : 5 B\nFile Type : audio/mpeg\nHist : 4\nMd5 : " + MD5));
        assertEquals("ID3 Tag Info", text(activity, R.id.exifTitle));
        String id3 = text(activity, R.id.exifContent);
        assertTrue(id3, id3.contains("Title : Song\n") && id3.contains("Bitrate : 128 kbps\n") && id3.contains("Length : 01:02\n"));
        assertTrue(!id3.contains("Year"));

        // The thumbnail loads after the details, so it is awaited on its own. The request log then
        // proves it came from the redirected HD image.
        await(() -> ((ImageView) activity.findViewById(R.id.thumbPicture)).getDrawable() != null);
        assertTrue(http.requests.stream().anyMatch(r -> r.startsWith("api.4shared.com/hd.png")));
        assertEquals(activity.getString(R.string.ratemsg), TestHttp.dialogMessage());

        // Empties the record of shown dialogs, so the check below sees only what the second
        // opening shows.
        ShadowDialog.reset();
        ViewFiles again = loaded();
        await(() -> ((ImageView) again.findViewById(R.id.thumbPicture)).getDrawable() != null);
        // ProgressDialog is a subclass of AlertDialog, so it is excluded. Loading dialogs may
        // appear, but no other alert (the rate dialog) may.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)));
    }

    @Test
    public void aFailedHdThumbnailRequestFallsBackToTheStandardThumbnail() {
        serveFile(http, "Song.mp3", "audio/mpeg");
        // Re-registers the thumbnail key after serveFile, answering 500 where serveFile answered
        // with the redirect.
        http.on("api.4shared.com/v1_2/files/F1/thumbnail", (exchange, body) -> TestHttp.send(exchange, 500, ""));
        // small.png is the thumbnailUrl from the file info. It is served only in this test, so its
        // appearance in the request log shows the fallback was taken.
        http.on("api.4shared.com/small.png", ViewFilesTest::png);
        ViewFiles activity = loaded();
        await(() -> ((ImageView) activity.findViewById(R.id.thumbPicture)).getDrawable() != null);
        assertTrue(http.requests.stream().anyMatch(r -> r.startsWith("api.4shared.com/small.png")));
        assertEquals(activity.getString(R.string.ratemsg), TestHttp.dialogMessage());
    }

    @Test
    public void aFileThatIsNotMusicShowsTheError() {
        serveFile(http, "clip.avi", "video/avi");
        ViewFiles activity = open().get();
        // Waits on the info panel, not on loaded(), because a rejected file does not show Play.
        await(() -> activity.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        // The expected text is built from the mime type "video/avi" and the extension "avi" of
        // clip.avi.
        assertEquals(activity.getString(R.string.general_error, activity.getString(R.string.filenotmusic, "video/avi", "avi")), text(activity, R.id.textinfo));
    }

    @Test
    public void anApiFailureOffersReload() {
        serveFile(http, "Song.mp3", "audio/mpeg");
        http.on("api.4shared.com/v1_2/files/F1", (exchange, body) -> TestHttp.send(exchange, 500, ""));
        ViewFiles activity = open().get();
        // Waits until a dialog exists and carries the HTTP 500 message from the file-info call.
        // The details scroll view must stay hidden.
        await(() -> ShadowDialog.getLatestDialog() != null && TestHttp.dialogMessage().startsWith("Error: getFileInfo HTTP 500"));
        assertEquals(View.GONE, activity.findViewById(R.id.nestedScroll).getVisibility());
    }

    @Test
    public void missingTokensOfferReloadAndLogInAgain() {
        // Empty strings override the pair stored in setUp.
        new SmartPreferences(RuntimeEnvironment.getApplication()).updateToken("", "");
        http.on("getToken", "{\"error\": false, \"oauth_token\": \"t2\", \"oauth_token_secret\": \"s2\"}");
        ViewFiles activity = open().get();
        // Asserted straight after setup with no wait, so this dialog must already be showing once
        // the activity is resumed.
        assertEquals("Error: token null", TestHttp.dialogMessage());
        // The canned getToken answer is expected to end up stored in the preferences.
        await(() -> "t2".equals(new SmartPreferences(activity).get_oauth_token()));
    }

    @Test
    public void playUsesThePreviewOrAVerifiedLocalCopy() throws Exception {
        serveFile(http, "Song.mp3", "audio/mpeg");
        ViewFiles activity = loaded();
        // With no local copy recorded, Play is expected to hand the preview URL to MusicPlayer.
        activity.findViewById(R.id.menuPlay).performClick();
        // getNextStartedActivity removes the intent it returns, so the second click below is read
        // on its own.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://api.4shared.com/preview/F1", intent.getStringExtra("audioUrl"));

        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        // A five-byte file whose name, size (5) and md5 match the DownloadDB row. The screen is
        // then expected to play this path instead of the preview.
        FileUtils.writeStringToFile(new File(folder, "Song.mp3"), "hello", StandardCharsets.UTF_8);
        new DownloadDB(activity).add("F1", "u", "Song.mp3", "", 5, "", folder.getPath(), "audio/mpeg", MD5);
        activity.findViewById(R.id.menuPlay).performClick();
        assertEquals(folder.getPath() + "/Song.mp3", shadowOf(activity).getNextStartedActivity().getStringExtra("audioUrl"));
    }
}
