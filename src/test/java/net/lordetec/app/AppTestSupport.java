package net.lordetec.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the app's tests: the site stand-in, waiting for the load threads, reading lists. */
final class AppTestSupport {
    static final String ONLINE = "ping -c 1 127.0.0.1";
    static final String OFFLINE = "ping -c 0 127.0.0.1";

    private AppTestSupport() {
    }

    static void startSite() throws Exception {
        site.SiteStub.start();
        System.setProperty("ping.command", ONLINE);
    }

    /** Idles the main looper until the condition holds, as the load threads post back to it. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Starts the activity that the intent names, as the system would. */
    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    static <T extends Activity> T launchNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) fail("not started: " + type);
        return launch(type, next);
    }

    /** The texts of the view with the given id in every bound row of the list. */
    static List<String> texts(RecyclerView list, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(id);
            if (text instanceof TextView) texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView list, int position) {
        texts(list, 0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Taps load more, and refresh once the load more has asked for its page but before its answer
     * is shown; when the refresh is done the list holds the first posts, in order, each once.
     */
    static void refreshDuringLoadMore(final Activity activity, RecyclerView list, int titleId, String titlePrefix) throws Exception {
        row(list, 10).performClick();
        Thread.sleep(1500); // the load more's ping and range, with the main looper held
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        final java.lang.reflect.Field refreshing = activity.getClass().getDeclaredField("isRefreshing");
        waitFor(() -> !refreshing.getBoolean(activity));
        List<String> titles = texts(list, titleId);
        for (int i = 0; i < titles.size(); i++) {
            assertTrue(titles.toString(), (titles.get(i) + " ").startsWith(titlePrefix + " " + (i + 1) + " "));
        }
        assertTrue(titles.size() >= 10);
    }
}
