/*
 * One parameterised test class, run once for each of the five section lists, each list reached by
 * tapping its tile on the home screen. Each row of sections() gives the tile id, the list
 * activity, the id of the title view in its rows, the prefix its titles start with and its
 * category, and these reach the constructor in that order. The tests cover paging, refresh,
 * opening a row, the bookmarks filter, sharing and the offline error. The After method resets
 * ping.command because it is a JVM-wide property that the offline test changes.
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
import java.util.List;

import static net.lordetec.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The five section lists, each started from its home tile. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionListTest {
    /**
     * The name {1} labels each run by its activity class; the news and both project sections share
     * the news_title view id.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> sections() {
        return Arrays.asList(new Object[][]{
                {R.id.news_button, NewsActivity.class, R.id.news_title, "News", 0},
                {R.id.articles_button, ArticlesActivity.class, R.id.post_title, "Article", 1},
                {R.id.researches_button, ResearchesActivity.class, R.id.research_title, "Research", 2},
                {R.id.executed_projects_button, FinishedProjectsActivity.class, R.id.news_title, "Executed project", 3},
                {R.id.upcoming_projects_button, UpcomingProjectsActivity.class, R.id.news_title, "Upcoming project", 4},
        });
    }

    private final int tile;
    private final Class<? extends Activity> screen;
    private final int titleId;
    private final String titlePrefix;
    private final int category;

    /**
     * For example, the researches run gets researches_button, ResearchesActivity, research_title,
     * "Research" and 2.
     */
    public SectionListTest(int tile, Class<? extends Activity> screen, int titleId, String titlePrefix, int category) {
        this.tile = tile;
        this.screen = screen;
        this.titleId = titleId;
        this.titlePrefix = titlePrefix;
        this.category = category;
    }

    @Before
    public void setUp() throws Exception {
        startSite();
    }

    @After
    public void online() {
        System.setProperty("ping.command", ONLINE);
    }

    private Activity open() {
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Taps the section's tile and takes the activity that the tap starts.
        home.findViewById(tile).performClick();
        return launchNext(home, screen);
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.main_recycler_view);
    }

    @Test
    public void firstPageThenLoadMoreThenRefresh() throws Exception {
        Activity activity = open();
        final RecyclerView list = list(activity);
        waitFor(() -> texts(list, titleId).size() == 10);
        assertEquals(titlePrefix + " 1", texts(list, titleId).get(0));

        // Row 10, after the first ten posts, is the load-more row and tapping it adds two more;
        // startsWith allows further text after the number in the twelfth title.
        row(list, 10).performClick();
        waitFor(() -> texts(list, titleId).size() == 12);
        assertTrue(texts(list, titleId).get(11).startsWith(titlePrefix + " 12"));

        // Refresh puts the site's rows 0 to 12 in place of the twelve shown.
        ArrayList<Post> stale = new ArrayList<>();
        for (int i = 0; i < 12; i++) stale.add(new Post(0, 9000 + i, "Stale", "", "", "", "", "", "", category));
        // Twelve stale posts with ids 9000 to 9011 go straight into the adapter by reflection
        // because the adapter class differs by section; getMethod needs a public addAllPosts that
        // takes exactly an ArrayList.
        list.getAdapter().getClass().getMethod("addAllPosts", ArrayList.class).invoke(list.getAdapter(), stale);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        // Done once row 0 is the site's first post again; the count must then be back to twelve
        // with no stale row left.
        waitFor(() -> texts(list, titleId).get(0).equals(titlePrefix + " 1"));
        assertEquals(12, texts(list, titleId).size());
        assertFalse(texts(list, titleId).contains("Stale"));
    }

    @Test
    public void refreshDuringLoadMoreKeepsThePostsInOrder() throws Exception {
        Activity activity = open();
        final RecyclerView list = list(activity);
        waitFor(() -> texts(list, titleId).size() == 10);
        refreshDuringLoadMore(activity, list, titleId, titlePrefix);
    }

    @Test
    public void rowOpensItsPost() throws Exception {
        Activity activity = open();
        final RecyclerView list = list(activity);
        waitFor(() -> texts(list, titleId).size() == 10);
        // A tap on a title that has no listener of its own lands on its row.
        View title = row(list, 1).findViewById(titleId);
        (title.hasOnClickListeners() ? title : row(list, 1)).performClick();

        // The post travels as the POST_OBJECT parcelable and keeps the section's category, for
        // example 2 for researches.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDisplayActivity.class.getName(), intent.getComponent().getClassName());
        Post post = intent.getParcelableExtra("POST_OBJECT");
        assertEquals(titlePrefix + " 2", post.getTitle());
        assertEquals(category, post.getCategory());
    }

    @Test
    public void bookmarksToggleShowsTheStoredPostsOfTheSection() throws Exception {
        PostDatabaseHandler db = new PostDatabaseHandler(org.robolectric.RuntimeEnvironment.getApplication(), "Post", null, 1);
        // One bookmark in this section and one in category + 10 (12 for researches), which the
        // filter must leave out.
        db.addPost(new Post(0, 7001, "Kept " + category, "", "", "", "", "", "", category));
        db.addPost(new Post(1, 7002, "Other section", "", "", "", "", "", "", category + 10));
        Activity activity = open();
        final RecyclerView list = list(activity);
        waitFor(() -> texts(list, titleId).size() == 10);

        // The first press swaps the list for the section's bookmarks alone, and the second brings
        // back the ten site rows.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(Arrays.asList("Kept " + category), texts(list, titleId));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmarks));
        assertEquals(10, texts(list, titleId).size());
    }

    @Test
    public void shareSendsTheSiteNameAndLink() throws Exception {
        Activity activity = open();
        // Share needs no loaded list and sends the site's name and home address through a chooser.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lordetec", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.site.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineShowsTheConnectionErrorAndLoadsNothing() throws Exception {
        // Set before opening so that the first connectivity check already fails; the list then
        // stays empty under the error dialog.
        System.setProperty("ping.command", OFFLINE);
        Activity activity = open();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.conn_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        List<String> shown = texts(list(activity), titleId);
        assertTrue(shown.isEmpty());
    }
}
