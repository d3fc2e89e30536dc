/*
 * Robolectric tests of the buttons on each research row: title, share, download and bookmark.
 * setUp stores post 302 as a bookmark in the Post database before anything opens. It then goes
 * from the home tile to ResearchesActivity and waits for the first ten rows, so each test starts
 * from a filled list whose rows were drawn after that bookmark existed.
 */
package net.lordetec.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.jsoup.Jsoup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static net.lordetec.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResearchesActivityTest {
    private ResearchesActivity researches;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        startSite();
        // Added before the list opens so the row icons can reflect it; category 2 is the
        // researches section.
        new PostDatabaseHandler(org.robolectric.RuntimeEnvironment.getApplication(), "Post", null, 1)
                .addPost(new Post(0, 302, "Research 2", "", "", "", "", "", "", 2));
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.researches_button).performClick();
        researches = launchNext(home, ResearchesActivity.class);
        list = (RecyclerView) researches.findViewById(R.id.main_recycler_view);
        waitFor(() -> texts(list, R.id.research_title).size() == 10);
    }

    @Test
    public void titleOpensTheResearchPage() throws Exception {
        // A tap on row 0's title opens PostDisplayActivity with that research's page.
        row(list, 0).findViewById(R.id.research_title).performClick();
        PostDisplayActivity post = launchNext(researches, PostDisplayActivity.class);
        final ShadowWebView web = shadowOf((WebView) post.findViewById(R.id.webView));
        waitFor(() -> web.getLastLoadData() != null);
        assertEquals("Research 1", Jsoup.parse(web.getLastLoadData().data).select(".col-md-12 h1").text());
    }

    @Test
    public void shareSendsTheTitleAndFile() {
        row(list, 0).findViewById(R.id.research_share).performClick();
        Intent send = shadowOf(researches).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Research 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.site.example/files/research-1.pdf", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadQueuesTheFileUnderItsName() {
        // Download must queue exactly one request whose file name is the last segment of the PDF
        // URL, research-1.pdf, and must toast that it started.
        row(list, 0).findViewById(R.id.research_download).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) researches.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("http://www.site.example/files/research-1.pdf", request.getUri().toString());
        assertEquals("research-1.pdf", request.getDestination().getLastPathSegment());
        assertEquals(researches.getString(R.string.download_started), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadOfAPermalinkThatIsNoWebUrlShowsTheError() throws Exception {
        // Row 10, below the first ten posts, is the load-more row, and tapping it grows the list
        // to twelve titles; the twelfth research's link is not a web URL, so download shows the
        // error toast and queues nothing.
        row(list, 10).performClick();
        waitFor(() -> texts(list, R.id.research_title).size() == 12);
        row(list, 11).findViewById(R.id.research_download).performClick();
        assertEquals(researches.getString(R.string.video_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) researches.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void bookmarkIconShowsTheStoredState() {
        // Row 1 is expected to be the post bookmarked in setUp, with the filled icon, while row 0
        // shows the empty one.
        ImageButton stored = (ImageButton) row(list, 1).findViewById(R.id.research_bookmark);
        ImageButton other = (ImageButton) row(list, 0).findViewById(R.id.research_bookmark);
        assertEquals(R.drawable.ic_action_important, shadowOf(stored.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_not_important, shadowOf(other.getDrawable()).getCreatedFromResId());
    }
}
