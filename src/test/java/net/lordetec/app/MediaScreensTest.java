/*
 * Parameterized Robolectric tests that run once for videos and once for audios. Each parameter row
 * gives the home tile, both screen classes, the row's title, bookmark and share view ids, a
 * category id, and the names expected for two categories. The helpers categories() and media()
 * walk from the home screen with launchNext and block on waitFor until the load threads have bound
 * rows, so each test starts from a filled list. The offline test changes ping.command, a system
 * property that outlives the test, so @After puts back the online command.
 */
package net.lordetec.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import static net.lordetec.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The videos and audios screens: categories from the home tile, then the media of one category. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MediaScreensTest {
    /**
     * Each run is named after the media screen class, the third parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static Collection<Object[]> screens() {
        // Each row fills the constructor's parameters in order.
        return Arrays.asList(new Object[][]{
                {R.id.videos_button, VideosCategoriesActivity.class, VideosDisplayActivity.class,
                        R.id.post_title, R.id.post_bookmark, R.id.post_share, 6, "Lectures", "Lecture", "Reports", "Report"},
                {R.id.audios_button, AudiosCategoriesActivity.class, AudiosDisplayActivity.class,
                        R.id.research_title, R.id.research_bookmark, R.id.research_share, 8, "Lessons", "Lesson", "Talks", "Talk"},
        });
    }

    private final int tile;
    private final Class<? extends Activity> categoriesScreen;
    private final Class<? extends Activity> mediaScreen;
    private final int titleId;
    private final int bookmarkId;
    private final int shareId;
    /**
     * The category id from the parameters, given to the stale posts and to getPosts when reading
     * bookmarks.
     */
    private final int category;
    private final String firstCategory;
    private final String firstTitle;
    private final String secondCategory;
    private final String secondTitle;

    public MediaScreensTest(int tile, Class<? extends Activity> categoriesScreen, Class<? extends Activity> mediaScreen,
                            int titleId, int bookmarkId, int shareId, int category, String firstCategory,
                            String firstTitle, String secondCategory, String secondTitle) {
        this.tile = tile;
        this.categoriesScreen = categoriesScreen;
        this.mediaScreen = mediaScreen;
        this.titleId = titleId;
        this.bookmarkId = bookmarkId;
        this.shareId = shareId;
        this.category = category;
        this.firstCategory = firstCategory;
        this.firstTitle = firstTitle;
        this.secondCategory = secondCategory;
        this.secondTitle = secondTitle;
    }

    @Before
    public void setUp() throws Exception {
        startSite();
    }

    @After
    public void online() {
        System.setProperty("ping.command", ONLINE);
    }

    /**
     * Opens the categories screen from home and waits until both category rows are bound.
     */
    private Activity categories() throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(tile).performClick();
        Activity categories = launchNext(home, categoriesScreen);
        final RecyclerView list = list(categories);
        waitFor(() -> texts(list, R.id.category_title).size() == 2);
        return categories;
    }

    /**
     * Waits only for some rows, because the second category has two posts while the first fills a
     * page of ten.
     */
    private Activity media(int categoryRow) throws Exception {
        Activity categories = categories();
        row(list(categories), categoryRow).performClick();
        Activity media = launchNext(categories, mediaScreen);
        final RecyclerView list = list(media);
        waitFor(() -> texts(list, titleId).size() > 0);
        return media;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.media_recycler_view);
    }

    @Test
    public void categoryNamesShowAndATapListsThatCategoryOnly() throws Exception {
        // Both category names show in order, and tapping the second passes its name in
        // CATEGORY_NAME and lists only its two posts.
        assertEquals(Arrays.asList(firstCategory, secondCategory), texts(list(categories()), R.id.category_title));
        Activity media = media(1);
        assertEquals(secondCategory, media.getIntent().getStringExtra("CATEGORY_NAME"));
        assertEquals(Arrays.asList(secondTitle + " 1", secondTitle + " 2"), texts(list(media), titleId));
    }

    @Test
    public void loadMoreThenRefresh() throws Exception {
        Activity media = media(0);
        final RecyclerView list = list(media);
        assertEquals(10, texts(list, titleId).size());
        // Position 10, just after the ten bound posts, is the load more row; its click brings the
        // list to twelve.
        row(list, 10).performClick();
        waitFor(() -> texts(list, titleId).size() == 12);
        assertEquals(firstTitle + " 12", texts(list, titleId).get(11));

        ArrayList<Post> stale = new ArrayList<>();
        // Twelve posts titled Stale, with ids from 9000, are pushed into the adapter through
        // reflection. After the refresh none of them may remain and the count must be back to
        // twelve, so the refresh has to replace the list rather than add to it.
        for (int i = 0; i < 12; i++) stale.add(new Post(0, 9000 + i, "Stale", "", "", "", "", "", "", category));
        list.getAdapter().getClass().getMethod("addAllPosts", ArrayList.class).invoke(list.getAdapter(), stale);
        media.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Waits until the first row is the first post again, the sign that the refresh's page has
        // been shown.
        waitFor(() -> texts(list, titleId).get(0).equals(firstTitle + " 1"));
        assertEquals(12, texts(list, titleId).size());
        assertFalse(texts(list, titleId).contains("Stale"));
    }

    @Test
    public void refreshDuringLoadMoreKeepsThePostsInOrder() throws Exception {
        Activity media = media(0);
        // The shared helper taps load more, refreshes while that load is pending, and checks every
        // title is in order and appears once.
        refreshDuringLoadMore(media, list(media), titleId, firstTitle);
    }

    @Test
    public void rowBookmarkStoresAndRemovesAndTheToggleListsTheStoredOnes() throws Exception {
        Activity media = media(0);
        final RecyclerView list = list(media);
        // A handler on the database named Post, version 1, used to watch the bookmarks the row
        // stores.
        final PostDatabaseHandler db = new PostDatabaseHandler(media, "Post", null, 1);
        View bookmark = row(list, 1).findViewById(bookmarkId);
        bookmark.performClick();
        // Polls through waitFor, idling the main looper, until exactly one post is stored for this
        // category.
        waitFor(() -> db.getPosts(category).size() == 1);

        // The first toggle lists only the stored posts, here the second row's post; the second
        // toggle brings back the page of ten.
        media.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(Arrays.asList(firstTitle + " 2"), texts(list, titleId));
        media.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(10, texts(list, titleId).size());

        // Tapping the same row's bookmark again removes the post, leaving none stored for the
        // category.
        row(list, 1).findViewById(bookmarkId).performClick();
        waitFor(() -> db.getPosts(category).isEmpty());
    }

    @Test
    public void rowAndMenuShare() throws Exception {
        Activity media = media(0);
        row(list(media), 0).findViewById(shareId).performClick();
        // The row share sends the post's title as subject and a link on the site as text.
        Intent send = shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(firstTitle + " 1", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://www.site.example/"));

        // The menu share sends the site's own address rather than a post's.
        media.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        send = shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.site.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineShowsTheConnectionError() throws Exception {
        // Switches to the OFFLINE command; the @After step restores ONLINE even when an assert
        // fails.
        System.setProperty("ping.command", OFFLINE);
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(tile).performClick();
        Activity categories = launchNext(home, categoriesScreen);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(categories.getString(R.string.conn_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The categories list stays empty behind the error.
        assertTrue(texts(list(categories), R.id.category_title).isEmpty());

        // The media screen is started directly with a category name, since there is no category
        // row to tap.
        Activity media = launch(mediaScreen, new Intent().putExtra("CATEGORY_NAME", firstCategory));
        // Waits for a dialog other than the categories screen's, which must be the media screen's
        // own error.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(media.getString(R.string.conn_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(texts(list(media), titleId).isEmpty());
    }
}
