/*
 * Robolectric tests of the video and audio players. Each test walks from a home tile through the
 * categories screen to the first category's list, then taps a row and checks the dialog, the
 * MediaPlayer or the download queue. setUp must run before the app creates any player: its
 * provider gives every data source a 600000 ms duration, and its create listener keeps the newest
 * MediaPlayer in the player field for the checks.
 */
package net.lordetec.app;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static net.lordetec.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayersTest {
    /**
     * The last MediaPlayer the app created, set by the create listener in setUp; it stays null
     * until the app creates one.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        startSite();
        // The host's part: what a device's media framework knows of each file, and its player's
        // error state for a call made in the wrong state.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            player = created;
            // EMULATE makes a call made in the wrong state put the player into its error state, as
            // on a device, rather than being ignored or failing the test outright.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        });
    }

    /**
     * Opens home, taps the tile, and waits until both category rows of the categories screen are
     * bound. It then taps the first category and returns the media screen once ten title rows are
     * bound. titleId is the view that holds a row's title, which differs between video and audio
     * rows.
     */
    private static <T extends android.app.Activity> T openFirstCategory(int tile, Class<? extends android.app.Activity> categoriesScreen, Class<T> screen, final int titleId) throws Exception {
        MainActivity home = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        home.findViewById(tile).performClick();
        android.app.Activity categories = launchNext(home, categoriesScreen);
        final RecyclerView list = (RecyclerView) categories.findViewById(R.id.media_recycler_view);
        waitFor(() -> texts(list, R.id.category_title).size() == 2);
        row(list, 0).performClick();
        T media = launchNext(categories, screen);
        final RecyclerView rows = (RecyclerView) media.findViewById(R.id.media_recycler_view);
        waitFor(() -> texts(rows, titleId).size() == 10);
        return media;
    }

    /**
     * Depth-first search of the view tree; it returns the first WebView it meets, or null when
     * there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void videoPlaysInTheFullScreenDialogInLandscape() throws Exception {
        VideosDisplayActivity videos = openFirstCategory(R.id.videos_button, VideosCategoriesActivity.class,
                VideosDisplayActivity.class, R.id.post_title);
        // Tapping the title of the first row opens the video player dialog.
        row((RecyclerView) videos.findViewById(R.id.media_recycler_view), 0).findViewById(R.id.post_title).performClick();

        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        WebView webView = findWebView(player.getWindow().getDecorView());
        // The dialog's WebView loads the first video's file, and the screen is turned to landscape
        // while the dialog shows.
        assertEquals("http://www.site.example/videos/lecture-1.mp4", shadowOf(webView).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, videos.getRequestedOrientation());

        player.dismiss();
        // A condition that is already true still idles the main looper for one 50 ms slice, so
        // whatever the dismiss posted runs before the orientation is read again.
        waitFor(() -> true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, videos.getRequestedOrientation());
    }

    @Test
    public void audioPlaysInThePlayerDialog() throws Exception {
        AudiosDisplayActivity audios = openFirstCategory(R.id.audios_button, AudiosCategoriesActivity.class,
                AudiosDisplayActivity.class, R.id.research_title);
        // Row 1 is the second lesson; the wait lets work posted to the main looper run before the
        // dialog is read.
        row((RecyclerView) audios.findViewById(R.id.media_recycler_view), 1).findViewById(R.id.research_title).performClick();
        waitFor(() -> true);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Lesson 2", ((TextView) dialog.findViewById(R.id.audio_title)).getText().toString());
        assertEquals(DataSource.toDataSource("http://www.site.example/audios/lesson-2.mp3"), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seek_bar);
        assertEquals(600000, seekBar.getMax());
        // 3725000 % 600000 is 125000 ms, which lies inside the 600000 ms range; the counter shows
        // those 125 s as 0:02:05.
        seekBar.setProgress(3725000 % 600000);
        assertEquals("0:02:05", ((TextView) dialog.findViewById(R.id.counter)).getText().toString());

        ImageButton playPause = (ImageButton) dialog.findViewById(R.id.audio_button);
        // One button toggles both ways: the first click pauses and shows the play icon, and the
        // second resumes and shows the pause icon.
        playPause.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.ic_action_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_action_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // Turning the screen destroys it with the player open.
        audios.recreate();
        waitFor(() -> true);
        // END is the state after release, so closing the screen with the dialog open must release
        // the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void anAudioThatCannotBeOpenedShowsTheFileError() throws Exception {
        // Registered before the walk, so setting lesson-1 as a data source throws IOException when
        // the app tries it.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://www.site.example/audios/lesson-1.mp3"), new IOException("no such file"));
        AudiosDisplayActivity audios = openFirstCategory(R.id.audios_button, AudiosCategoriesActivity.class,
                AudiosDisplayActivity.class, R.id.research_title);
        row((RecyclerView) audios.findViewById(R.id.media_recycler_view), 0).findViewById(R.id.research_title).performClick();
        // The failure shows as a toast with the file error string, and no player dialog is shown
        // at all.
        assertEquals(audios.getString(R.string.audio_file_error), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void audioDownloadQueuesTheFile() throws Exception {
        AudiosDisplayActivity audios = openFirstCategory(R.id.audios_button, AudiosCategoriesActivity.class,
                AudiosDisplayActivity.class, R.id.research_title);
        row((RecyclerView) audios.findViewById(R.id.media_recycler_view), 0).findViewById(R.id.research_download).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) audios.getSystemService(Context.DOWNLOAD_SERVICE));
        // Only the last path segment of the first queued request's destination is checked: the
        // download keeps the file's name from the site.
        assertEquals("lesson-1.mp3", shadowOf(downloads.getRequest(0)).getDestination().getLastPathSegment());
    }
}
