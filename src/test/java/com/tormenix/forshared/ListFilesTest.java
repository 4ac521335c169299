/*
 * Checks the full file list: twelve files served ten per page through SearchTest.serveFiles, then
 * a scroll to the end that loads the rest and a tap that opens a file. Each read goes through
 * SearchTest.list, so the rows are laid out again after every change.
 */
package com.tormenix.forshared;

import static com.tormenix.forshared.TestHttp.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tormenix.forshared.activity.ListFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The server's file list.
 */
@RunWith(RobolectricTestRunner.class)
public class ListFilesTest {

    @Rule
    public final TestHttp http = new TestHttp();

    @Test
    public void listShowsFilesWithAnAdRowAfterTheTenthAndOpensAFile() throws Exception {
        SearchTest.serveFiles(http, "listFiles", 12);
        ListFiles activity = Robolectric.buildActivity(ListFiles.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // Ten files from offset 0 plus one ad row make 11 items.
        await(() -> SearchTest.list(root).getAdapter().getItemCount() == 11);
        RecyclerView list = SearchTest.list(root);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.fbads).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.filecontent).getVisibility());

        SearchTest.scrolledToEnd(list);
        // The second page holds F10 and F11 (12 - 10 = 2), giving 13 items; the ad row moves every
        // later file down by one, so position 12 is F11.
        await(() -> SearchTest.list(root).getAdapter().getItemCount() == 13);
        SearchTest.tapRow(SearchTest.list(root), 12);
        assertEquals("F11", shadowOf(activity).getNextStartedActivity().getStringExtra("fileid"));
    }
}
