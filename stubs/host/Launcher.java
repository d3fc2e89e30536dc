// Stand-in for the Android launcher: under Robolectric (the app's host here) it starts the site's
// stand-in, starts MainActivity as a tap on the app's icon would, and prints what its screen shows.
// Run it with: mvn -q test -Dtest=Launcher
package host;

import android.content.Intent;
import android.widget.TextView;

import net.lordetec.app.MainActivity;
import net.lordetec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        System.out.println("Site stand-in on 127.0.0.1:" + site.SiteStub.start());
        // The host's media framework: every file the app plays lasts ten minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Screen: " + home.getTitle());
        int[] tiles = {R.id.news_button, R.id.articles_button, R.id.researches_button, R.id.executed_projects_button,
                R.id.upcoming_projects_button, R.id.videos_button, R.id.audios_button, R.id.about_us_button,
                R.id.contact_us_button};
        for (int tile : tiles) {
            TextView label = (TextView) home.findViewById(tile).findViewById(R.id.button_text);
            System.out.println("  tile: " + label.getText());
        }
    }
}
