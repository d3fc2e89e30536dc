package net.lordetec.app;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void tilesShowTheirLabels() {
        MainActivity activity = AppTestSupport.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        LinearLayout news = (LinearLayout) activity.findViewById(R.id.news_button);
        assertEquals("News", ((TextView) news.findViewById(R.id.button_text)).getText().toString());
    }
}
