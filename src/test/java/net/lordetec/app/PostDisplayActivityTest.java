/*
 * Robolectric tests of PostDisplayActivity, which shows a post or page in a WebView and offers
 * bookmark, share and refresh actions. Tests reach the activity through the home and section
 * screens, or directly through open, which puts the title, the Post under POST_OBJECT and the
 * IS_PAGE flag in the intent. Robolectric's WebView renders nothing, so loadedPage parses the HTML
 * handed to it with Jsoup, and the assertions check the markup the activity produced.
 * ArchivingWebView makes saveWebArchive write that same HTML to disk, so bookmark tests can check
 * the archive file. Every test starts the site with startSite and resets the ping.command system
 * property afterwards, because that property is JVM-wide and decides whether the activity sees a
 * connection.
 */
package net.lordetec.app;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import static net.lordetec.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config annotation puts ArchivingWebView in place of Robolectric's WebView shadow for every
 * test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostDisplayActivityTest.ArchivingWebView.class)
public class PostDisplayActivityTest {
    /** The WebView engine's part: saveWebArchive writes what the view shows, as a device does. */
    @Implements(WebView.class)
    public static class ArchivingWebView extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String filename) throws IOException {
            // Writes the HTML last handed to the view as data, UTF-8 encoded, to the path the
            // activity asks for, which archive() expects to be AnsarAlsuna/Bookmarks/<postId>.mht.
            try (FileOutputStream out = new FileOutputStream(filename)) {
                out.write(getLastLoadData().data.getBytes("UTF-8"));
            }
        }
    }

    /**
     * Post id 101 with the permalink ?p=101 and category 0 as the last argument, which
     * upGoesToTheListOfThePostsSection ties to NewsActivity; its archive is archive(101).
     */
    private static final Post NEWS_1 = new Post(0, 101, "News 1", "", "", "http://www.site.example/?p=101", "", "", "", 0);

    @Before
    public void setUp() throws Exception {
        startSite();
    }

    /**
     * Runs after each test, failed ones too, so an OFFLINE or slow ping command set by one test
     * does not carry into the next.
     */
    @After
    public void online() {
        System.setProperty("ping.command", ONLINE);
    }

    /**
     * Starts PostDisplayActivity straight from an intent, skipping the list screens; every test
     * here passes false for isPage.
     */
    private static PostDisplayActivity open(Post post, boolean isPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDisplayActivity.class);
        intent.putExtra("TITLE", post.getTitle());
        Bundle bundle = new Bundle();
        bundle.putParcelable("POST_OBJECT", post);
        intent.putExtras(bundle);
        intent.putExtra("IS_PAGE", isPage);
        return launch(PostDisplayActivity.class, intent);
    }

    /**
     * Polls until the activity has given the WebView HTML data, because that data arrives after
     * launch returns and reading it at once could give null.
     */
    private static Document loadedPage(PostDisplayActivity activity) throws Exception {
        final ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        waitFor(() -> web.getLastLoadData() != null);
        return Jsoup.parse(web.getLastLoadData().data);
    }

    /**
     * Robolectric never finishes a page load, so this calls the activity's client directly;
     * without it the bookmark action only shows the wait message.
     */
    private static void pageFinished(PostDisplayActivity activity) {
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://www.site.example/");
    }

    /**
     * True only when the index-th match has style exactly display:none, so a variant such as
     * "display: none;" counts as shown; too few matches throw and fail the test.
     */
    private static boolean hidden(Document page, String selector, int index) {
        return page.select(selector).get(index).attr("style").equals("display:none");
    }

    /**
     * For example, post 101 gives <external storage>/AnsarAlsuna/Bookmarks/101.mht.
     */
    private static File archive(int postId) {
        return new File(Environment.getExternalStorageDirectory(), "AnsarAlsuna/Bookmarks/" + postId + ".mht");
    }

    @Test
    public void postFromListShowsItsPageWithTheChromeHidden() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.news_button).performClick();
        NewsActivity news = launchNext(home, NewsActivity.class);
        final RecyclerView list = (RecyclerView) news.findViewById(R.id.main_recycler_view);
        // Waits for the first page of ten rows so that row 0 exists before the tap.
        waitFor(() -> texts(list, R.id.news_title).size() == 10);
        row(list, 0).performClick();
        Document page = loadedPage(launchNext(news, PostDisplayActivity.class));

        assertEquals("News 1", page.select(".col-md-12 h1").text());
        // Each piece of site chrome must carry the hiding style the activity adds.
        for (String chrome : new String[]{".header", ".nav", ".nav2", ".nav3", ".news_play", ".side_in", ".footer_one", ".footer"}) {
            assertTrue(chrome, hidden(page, chrome, 0));
        }
        // The content sits in the first of the ten col-md-12 columns and stays visible while the
        // tenth is hidden; the col-md-3 side column stays visible for a post.
        assertTrue(hidden(page, ".col-md-12", 9));
        assertFalse(hidden(page, ".col-md-12", 0));
        assertFalse(hidden(page, ".col-md-3", 0));
        // Links in the page are made inert by an injected CSS rule.
        assertTrue(page.html().contains("a {pointer-events: none;cursor: default;}"));
    }

    @Test
    public void contactPageHidesItsSideColumnToo() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(R.id.contact_us_button).performClick();
        PostDisplayActivity contact = launchNext(home, PostDisplayActivity.class);
        Document page = loadedPage(contact);
        assertEquals("Contact us", contact.getTitle().toString());
        assertEquals("Contact us", page.select(".col-md-12 h1").text());
        // Unlike a post, the contact page also hides its col-md-3 column.
        assertTrue(hidden(page, ".col-md-3", 0));
        assertTrue(hidden(page, ".header", 0));
    }

    @Test
    public void bookmarkAddsThePostAndItsArchiveThenASecondPressRemovesBoth() throws Exception {
        PostDisplayActivity activity = open(NEWS_1, false);
        loadedPage(activity);
        pageFinished(activity);
        // Reads the bookmark store through the database named Post, version 1, to see what the
        // action stored.
        final PostDatabaseHandler db = new PostDatabaseHandler(activity, "Post", null, 1);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(activity.getString(R.string.added_to_bookmarks), ShadowToast.getTextOfLatestToast());
        assertEquals("News 1", db.getPosts(0).get(0).getTitle());
        // The archive is asserted without waiting, so it must exist once the first press has been
        // handled.
        assertTrue(archive(101).exists());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(activity.getString(R.string.removed_from_bookmarks), ShadowToast.getTextOfLatestToast());
        // Removal is waited for rather than checked at once, since the row and the file may go
        // after the toast.
        waitFor(() -> db.getPosts(0).isEmpty() && !archive(101).exists());
    }

    @Test
    public void bookmarkWhileThePageLoadsAsksToWait() throws Exception {
        PostDisplayActivity activity = open(NEWS_1, false);
        loadedPage(activity);
        // Without pageFinished the page counts as still loading, so the action only asks the user
        // to wait and stores nothing for post 101.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(activity.getString(R.string.wait_message), ShadowToast.getTextOfLatestToast());
        assertFalse(new PostDatabaseHandler(activity, "Post", null, 1).doesPostExists(101));
    }

    @Test
    public void shareAndRefresh() throws Exception {
        PostDisplayActivity activity = open(NEWS_1, false);
        loadedPage(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        // The share action starts a chooser, and the send intent sits in its EXTRA_INTENT with the
        // title as subject and the permalink as text.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("News 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.site.example/?p=101", send.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Refresh must reload the WebView exactly once, possibly after a delay, hence the wait.
        waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations() == 1);
    }

    @Test
    public void aSlowConnectivityCheckDoesNotHoldTheScreen() throws Exception {
        loadedPage(open(NEWS_1, false));
        // A ping that answers after about three seconds, on both the opening and the refresh.
        System.setProperty("ping.command", "ping -c 4 127.0.0.1");
        // With a ping of about three seconds, opening plus refresh must return in under two, so
        // the check can't block the calling thread; the page and the reload must still arrive
        // afterwards.
        long opening = System.currentTimeMillis();
        PostDisplayActivity activity = open(NEWS_1, false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertTrue(System.currentTimeMillis() - opening < 2000);
        assertEquals("News 1", loadedPage(activity).select(".col-md-12 h1").text());
        waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations() == 1);
    }

    @Test
    public void aPageWithoutSomeOfTheChromeStillShows() throws Exception {
        // A server on a free loopback port whose page has the header but none of the other chrome
        // the activity hides.
        HttpServer plainSite = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plainSite.createContext("/", exchange -> {
            byte[] body = "<html><body><div class=\"header\">Site</div><h1>Plain page</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plainSite.start();
        try {
            String url = "http://localhost:" + plainSite.getAddress().getPort() + "/";
            // Category -1 and a localhost URL; the page must still show its h1 and hide the one
            // chrome element it has.
            Document page = loadedPage(open(new Post(0, 1, "Plain page", "", "", url, "", "", "", -1), false));
            assertEquals("Plain page", page.select("h1").text());
            assertTrue(hidden(page, ".header", 0));
        } finally {
            // Stopped in finally, so a failing assertion does not leave the server running.
            plainSite.stop(0);
        }
    }

    @Test
    public void offlineABookmarkedPostLoadsFromItsArchiveAndAnyOtherShowsTheError() throws Exception {
        PostDisplayActivity online = open(NEWS_1, false);
        loadedPage(online);
        pageFinished(online);
        // Bookmarks post 101 while online, which writes its archive.
        online.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));

        System.setProperty("ping.command", OFFLINE);
        PostDisplayActivity offline = open(NEWS_1, false);
        waitFor(() -> shadowOf((WebView) offline.findViewById(R.id.webView)).getLastLoadedUrl() != null);
        assertEquals("file://" + archive(101).getPath(),
                shadowOf((WebView) offline.findViewById(R.id.webView)).getLastLoadedUrl());

        // Post 102 has no archive, so offline it gets the connection error dialog.
        open(new Post(0, 102, "News 2", "", "", "http://www.site.example/?p=102", "", "", "", 0), false);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(offline.getString(R.string.conn_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void upGoesToTheListOfThePostsSection() throws Exception {
        Class<?>[] lists = {NewsActivity.class, ArticlesActivity.class, ResearchesActivity.class,
                FinishedProjectsActivity.class, UpcomingProjectsActivity.class, MainActivity.class};
        // Category of each list: 0 news, 1 articles, 2 researches, 3 finished projects, 4 upcoming
        // projects, and -1 goes back to MainActivity.
        int[] categories = {0, 1, 2, 3, 4, -1};
        for (int i = 0; i < lists.length; i++) {
            Post post = new Post(0, 1, "Post", "", "", "http://www.site.example/?p=101", "", "", "http://www.site.example/?p=101", categories[i]);
            assertEquals(lists[i].getName(), open(post, false).getSupportParentActivityIntent().getComponent().getClassName());
        }
    }
}
