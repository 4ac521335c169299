/*
 * Tests both search tabs and holds static helpers reused by the other tests. serveFiles fakes the
 * two-step paging flow: the app-server action answers with an API URL carrying the requested
 * offset, and the API route answers with up to ten generated files from that offset. list forces a
 * layout so view holders exist, scrolledToEnd fires the scroll-idle callback that starts the next
 * page, and tapRow clicks a row. Fragment 0 is the first tab; fragment 1 is the Google tab,
 * reached with setCurrentItem(1).
 */
package com.tormenix.forshared;

import static com.tormenix.forshared.TestHttp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormenix.forshared.activity.Search;
import com.tormenix.forshared.activity.ViewFiles;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The 4shared and Google tabs of a search.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The route key TestHttp builds for the custom search endpoint: host plus path, with no
     * scheme.
     */
    static final String GOOGLE = "www.googleapis.com/customsearch/v1element";
    @Rule
    public final TestHttp http = new TestHttp();

    /** n files of the API, ids F{from}..; every one an MP3. */
    static String files(int from, int n) {
        // For example, files(10, 2) gives F10 "song 10.mp3" and F11 "song 11.mp3"; the comma is
        // added only from the second entry on, and n = 0 gives an empty "files" array.
        StringBuilder json = new StringBuilder("{\"files\": [");
        for (int i = from; i < from + n; i++) {
            json.append(i > from ? "," : "").append("{\"id\": \"F").append(i).append("\", \"name\": \"song ").append(i)
                    .append(".mp3\", \"size\": \"2048\", \"modified\": \"2024-01-02T03:04:05Z\", \"downloads\": \"7\", \"mimeType\": \"audio/mpeg\"}");
        }
        return json.append("]}").toString();
    }

    /** The app server hands out the API call; the API answers by offset. */
    static void serveFiles(TestHttp http, String action, int total) {
        // The offset comes from the JSON request body and is put back into the apiurl query, so
        // the API route below can read it.
        http.on(action, (exchange, body) -> {
            int offset = new org.json.JSONObject(body).getInt("offset");
            TestHttp.send(exchange, 200, "{\"error\": false, \"apiurl\": \"http://api.4shared.com/v1_2/files?offset=" + offset
                    + "\", \"oauth\": \"OAuth t\", \"xclient\": \"app\"}");
        });
        http.on("api.4shared.com/v1_2/files", (exchange, body) -> {
            // The query is exactly "offset=N", so cutting off the prefix leaves N.
            int offset = Integer.parseInt(exchange.getRequestURI().getQuery().substring("offset=".length()));
            // Page size is min(10, total - offset), never below 0: with total 15, offset 0 gives
            // 10 files and offset 10 gives 5; with total 0 the first page is empty.
            TestHttp.send(exchange, 200, files(offset, Math.max(0, Math.min(10, total - offset))));
        });
    }

    static RecyclerView list(View root) {
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        // A fixed 1080 x 4000 measure and layout makes the RecyclerView bind its visible rows, so
        // findViewHolderForAdapterPosition finds them; callers call this again after every data
        // change.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 4000);
        return recyclerView;
    }

    static void scrolledToEnd(RecyclerView recyclerView) throws Exception {
        // Calls the RecyclerView's private dispatchOnScrollStateChanged by reflection with
        // SCROLL_STATE_IDLE, which reaches the scroll listeners as if a scroll had just stopped;
        // the screens under test load their next page from there.
        Method dispatch = RecyclerView.class.getDeclaredMethod("dispatchOnScrollStateChanged", int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(recyclerView, RecyclerView.SCROLL_STATE_IDLE);
    }

    static void tapRow(RecyclerView recyclerView, int position) {
        // The row must already be laid out, so pass a RecyclerView returned by list(); the click
        // goes to the row's filecontent view.
        recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.filecontent).performClick();
    }

    private Search search(String query) {
        return Robolectric.buildActivity(Search.class, new Intent().putExtra("query", query)).setup().get();
    }

    @Test
    public void fourSharedTabPagesOnScrollAndOpensAFile() throws Exception {
        serveFiles(http, "searchFiles", 15);
        Search search = search("song");
        View page = search.getSupportFragmentManager().getFragments().get(0).getView();
        // Ten files plus the ad row.
        await(() -> list(page).getAdapter().getItemCount() == 11);
        // requests.get(0) is the first app-server call, and its body must carry the query.
        assertTrue(http.requests.get(0).contains("\"query\":\"song\""));

        // A failed later page closes its progress and leaves the next scroll to try again.
        http.on("searchFiles", "{\"error\": true}");
        scrolledToEnd(list(page));
        // Three requests are the first app-server call, the first API call and the failed second
        // app-server call; the error answer means no API call follows. The wait also needs the
        // progress dialog to have been dismissed.
        await(() -> http.requests.size() == 3 && !ShadowDialog.getLatestDialog().isShowing());
        // Puts back the working route, replacing the failing one under the same key.
        serveFiles(http, "searchFiles", 15);
        scrolledToEnd(list(page));
        await(() -> list(page).getAdapter().getItemCount() == 16);
        // Request 3 is the retry's app-server call; offset 10 shows that the failed page did not
        // move the offset on.
        assertTrue(http.requests.get(3).contains("\"offset\":10"));

        tapRow(list(page), 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ViewFiles.class.getName(), intent.getComponent().getClassName());
        // Row 0 is the first generated file, F0.
        assertEquals("F0", intent.getStringExtra("fileid"));

        // The pager's detach and attach make the view again; the rows stay.
        Fragment fragment = search.getSupportFragmentManager().getFragments().get(0);
        search.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        search.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // After the fragment's view is built again, the adapter still holds all 15 files plus the
        // ad row.
        assertEquals(16, list(fragment.getView()).getAdapter().getItemCount());
    }

    @Test
    public void emptyFirstPageSaysNotFound() {
        // A total of 0 makes the API route send an empty files array.
        serveFiles(http, "searchFiles", 0);
        Search search = search("nothing");
        View page = search.getSupportFragmentManager().getFragments().get(0).getView();
        await(() -> page.findViewById(R.id.info).getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.search_notfound, "nothing"), ((TextView) page.findViewById(R.id.textinfo)).getText().toString());
    }

    @Test
    public void googleTabKeepsMusicOffersSpellingAndOpensFileLinks() throws Exception {
        // One mp3 page link, one video page link and one music file on another host, plus a
        // spelling correction.
        http.on(GOOGLE, "{\"results\": ["
                + "{\"titleNoFormatting\": \"summer_song\", \"unescapedUrl\": \"http://www.4shared.com/mp3/Mp3Id/summer_song.html\"},"
                + "{\"titleNoFormatting\": \"clip\", \"unescapedUrl\": \"http://www.4shared.com/video/VidId/clip.html\"},"
                + "{\"titleNoFormatting\": \"other\", \"unescapedUrl\": \"http://example.com/music/other.mp3\"}],"
                + "\"spelling\": {\"type\": \"SPELL_CORRECTED_RESULTS\", \"correctedQuery\": \"summer song\"}}");
        Search search = search("sumer song");
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(1);
        View page = search.getSupportFragmentManager().getFragments().get(1).getView();
        // Two rows are left because the video link is dropped and both music results are kept.
        await(() -> list(page).getAdapter().getItemCount() == 2);
        // Request lines start with the route key and a space; the space in the query is sent as
        // %20.
        assertTrue(http.requests.stream().anyMatch(r -> r.startsWith(GOOGLE + " ") && r.contains("q=sumer%20song")));

        assertEquals(search.getString(R.string.search_spelling, "summer song"), TestHttp.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog click before reading the started activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent corrected = shadowOf(search).getNextStartedActivity();
        assertEquals(Search.class.getName(), corrected.getComponent().getClassName());
        // Accepting the correction starts a new search for the corrected query.
        assertEquals("summer song", corrected.getStringExtra("query"));

        tapRow(list(page), 0);
        // The file id is the path segment after /mp3/ in the link.
        assertEquals("Mp3Id", shadowOf(search).getNextStartedActivity().getStringExtra("fileid"));
        tapRow(list(page), 1);
        // The off-site result starts nothing and shows the notfilelink toast with its URL instead.
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        assertEquals(search.getString(R.string.notfilelink, "http://example.com/music/other.mp3"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGoogleRowBoundAgainWithoutAThumbnailDropsTheEarlierRowsLoad() throws Exception {
        // serve holds the thumbnail answer until the row has been rebound; served tells the test
        // the handler has sent it.
        CountDownLatch serve = new CountDownLatch(1);
        CountDownLatch served = new CountDownLatch(1);
        http.on(GOOGLE, "{\"results\": [{\"titleNoFormatting\": \"one\", \"unescapedUrl\": \"http://www.4shared.com/mp3/A/one.html\","
                + "\"richSnippet\": {\"cseImage\": {\"src\": \"http://img.test/one.png\"}}},"
                + "{\"titleNoFormatting\": \"two\", \"unescapedUrl\": \"http://www.4shared.com/mp3/B/two.html\"}]}");
        http.on("img.test/one.png", (exchange, body) -> {
            serve.await(10, TimeUnit.SECONDS);
            ViewFilesTest.png(exchange, body);
            served.countDown();
        });
        Search search = search("one");
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(1);
        View page = search.getSupportFragmentManager().getFragments().get(1).getView();
        // Waits until the thumbnail request for row 0 has actually reached the server.
        await(() -> list(page).getAdapter().getItemCount() == 2 && http.requests.stream().anyMatch(r -> r.startsWith("img.test/one.png")));

        RecyclerView.ViewHolder holder = list(page).findViewHolderForAdapterPosition(0);
        // Rebinds the holder that showed row 0 with row 1, which has no thumbnail, and keeps the
        // icon it shows then.
        list(page).getAdapter().bindViewHolder(holder, 1);
        ImageView thumb = holder.itemView.findViewById(R.id.thumb);
        Drawable icon = thumb.getDrawable();
        serve.countDown();
        served.await(10, TimeUnit.SECONDS);
        TestHttp.runMainLooperForASecond();
        // The same drawable must still be shown, so the late image for row 0 did not land on the
        // holder now showing row 1.
        assertSame(icon, thumb.getDrawable());
    }
}
