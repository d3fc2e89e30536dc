/*
 * Robolectric tests of the home screen. Each test starts a fresh MainActivity through the shared
 * launch helper, then clicks or touches its views and checks what the screen shows or which intent
 * it starts. The TILES array fixes the tile order, and the label, image and screen arrays in the
 * tests are matched against it by index, so adding or reordering a tile means changing all of them
 * together. Started intents are read back with getNextStartedActivity, which removes each intent
 * from the queue as it returns it.
 */
package net.lordetec.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home tile ids in screen order; position i lines up with labels[i], images[i] and, for the
     * first seven, screens[i].
     */
    private static final int[] TILES = {R.id.news_button, R.id.articles_button, R.id.researches_button,
            R.id.executed_projects_button, R.id.upcoming_projects_button, R.id.videos_button, R.id.audios_button,
            R.id.about_us_button, R.id.contact_us_button};
    private MainActivity home;

    @Before
    public void setUp() {
        // A new home screen for each test, brought up through setup() so its views exist and take
        // clicks.
        home = AppTestSupport.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void tilesShowTheirImageAndLabelInTheAssetFont() {
        String[] labels = {"News", "Articles", "Researches and letters", "Executed projects", "Upcoming projects",
                "Videos", "Audios", "About us", "Contact us"};
        int[] images = {R.drawable.news, R.drawable.articles, R.drawable.researches, R.drawable.finished_projects,
                R.drawable.upcoming_projects, R.drawable.videos, R.drawable.audios, R.drawable.about_us,
                R.drawable.contact_us};
        // The first tile's typeface becomes the reference: every later label must use the very
        // same Typeface object, and after the loop it must differ from Typeface.DEFAULT, so all
        // labels share one font that is not the platform default.
        Typeface font = null;
        for (int i = 0; i < TILES.length; i++) {
            View tile = home.findViewById(TILES[i]);
            TextView label = (TextView) tile.findViewById(R.id.button_text);
            ImageView image = (ImageView) tile.findViewById(R.id.button_thumbnail);
            assertEquals(labels[i], label.getText().toString());
            // getCreatedFromResId gives the drawable resource the image was made from, so the
            // check compares resource ids, not pixels.
            assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            if (font == null) font = label.getTypeface();
            assertSame(font, label.getTypeface());
        }
        assertNotSame(Typeface.DEFAULT, font);
    }

    @Test
    public void touchSwapsTheTileBackgroundToPressedAndBack() {
        View tile = home.findViewById(R.id.articles_button);
        View label = tile.findViewById(R.id.button_text);
        long now = SystemClock.uptimeMillis();
        // The down event goes to the label, yet the background of its parent tile is what changes.
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(R.drawable.pressed_button, shadowOf(tile.getBackground()).getCreatedFromResId());
        label.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(R.drawable.normal_button, shadowOf(tile.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tilesStartTheirScreens() {
        // Only the first seven tiles open a screen of their own; about us and contact us are
        // checked in their own tests.
        Class<?>[] screens = {NewsActivity.class, ArticlesActivity.class, ResearchesActivity.class,
                FinishedProjectsActivity.class, UpcomingProjectsActivity.class, VideosCategoriesActivity.class,
                AudiosCategoriesActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // The image, the label and the frame of a tile all lead to its screen.
            View tile = home.findViewById(TILES[i]);
            View[] parts = {tile, tile.findViewById(R.id.button_thumbnail), tile.findViewById(R.id.button_text)};
            for (View part : parts) {
                part.performClick();
                // Each click of the frame, image or label must start the expected activity; since
                // getNextStartedActivity consumes the intent, each part's click is checked on its
                // own.
                assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void aboutUsShowsTheAboutDialog() {
        home.findViewById(R.id.about_us_button).performClick();
        // The latest dialog is the one the click opened, and its standard message view must hold
        // the about string.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.about),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void contactUsOpensTheContactPage() {
        home.findViewById(R.id.contact_us_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PostDisplayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Contact us", intent.getStringExtra("TITLE"));
        assertTrue(intent.getBooleanExtra("IS_PAGE", false));
        // The contact page travels as a parcelled Post, with -1 as its category.
        Post page = intent.getParcelableExtra("POST_OBJECT");
        assertEquals("http://www.site.example/?page_id=4", page.getPermalink());
        assertEquals(-1, page.getCategory());
    }

    @Test
    public void socialIconsOpenTheirPages() {
        int[] icons = {R.id.facebook, R.id.twitter, R.id.instgram, R.id.google_plus};
        // Only the host is compared, so paths and query parts of these links can change without
        // failing the test.
        String[] hosts = {"www.facebook.com", "twitter.com", "www.instagram.com", "plus.google.com"};
        for (int i = 0; i < icons.length; i++) {
            home.findViewById(icons[i]).performClick();
            Intent intent = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(hosts[i], intent.getData().getHost());
        }
    }

    @Test
    public void secondMenuItemSharesTheSite() {
        // The options menu is built into a fake menu, so the item at index 1 can be clicked
        // without an action bar.
        Menu menu = new RoboMenu(home);
        home.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.getItem(1)).click();
        // The started intent is a chooser; the share intent itself sits in its EXTRA_INTENT extra.
        Intent send = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lordetec", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.site.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
