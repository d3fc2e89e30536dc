/*
 * Shows upcoming-project posts in a RecyclerView through a NewsAdapter created with type 2 and
 * fetches them from the server in pages. Creating the options menu starts the first load.
 * loadUpcomingProjectsPosts checks the network on a worker thread, then starts a FetchContent
 * AsyncTask on the UI thread, whose result replaces or extends the adapter's list. isRefreshing
 * picks the range asked for, and isFetching guards the spinning refresh icon shown while loading.
 * The bookmarks menu item swaps the shown list with stored bookmarks and back. mainMenu must exist
 * before any load, since the spinner and bookmark code look items up in it.
 */
package net.lordetec.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UpcomingProjectsActivity extends AppCompatActivity {
    /**
     * Package-private so other classes can set it; true makes the next load ask from 0 and replace
     * the list, and only a start-0 result clears it.
     */
    boolean isRefreshing = false;
    /**
     * True while the rotating refresh image is shown; it is set and cleared inside runnables
     * posted to the UI thread.
     */
    private boolean isFetching;
    /**
     * Static, so its value lasts across instances of this activity in the same process.
     */
    private static boolean justStarted = true;
    private RecyclerView.LayoutManager upcomingProjectsLayoutManager;
    private RecyclerView upcomingProjectsRecyclerView;
    private NewsAdapter upcomingProjectsAdapter;
    private Menu mainMenu;
    /**
     * Its size sets the start index when loading more.
     */
    private ArrayList<Post> upcomingProjectsPosts;
    /**
     * Copy of the shown posts saved when bookmarks are shown and put back when they are hidden.
     */
    private ArrayList<Post> tempPosts;
    private ArrayList<Post> bookmarksPosts;
    private boolean isBookmarksLoaded = false;
    private WeakReference<UpcomingProjectsActivity> upcomingProjectsActivityWeakRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any load can call showDialog, which reads it.
        upcomingProjectsActivityWeakRef = new WeakReference<>(this);
        setContentView(R.layout.main_layout);
        setupUpcomingProjectsRecyclerView();
        setActionbarTitleFont();
    }

    private void setActionbarTitleFont() {
        ActionBar actionBar = getSupportActionBar();
        // Needs the theme to supply a support action bar; otherwise this call throws.
        SpannableString s = new SpannableString(actionBar.getTitle());
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"),
                0,
                s.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    private void setupUpcomingProjectsRecyclerView() {
        upcomingProjectsRecyclerView = findViewById(R.id.main_recycler_view);
        upcomingProjectsRecyclerView.setHasFixedSize(true);

        upcomingProjectsLayoutManager = new LinearLayoutManager(this);
        upcomingProjectsRecyclerView.setLayoutManager(upcomingProjectsLayoutManager);
        upcomingProjectsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Keeps an existing list if setup runs again.
        upcomingProjectsPosts =
                upcomingProjectsPosts == null ? new ArrayList<Post>() : upcomingProjectsPosts;
        tempPosts = new ArrayList<>();
        bookmarksPosts = new ArrayList<>();
        upcomingProjectsAdapter = new NewsAdapter(this,
                upcomingProjectsPosts,
                this,
                this.getMenuInflater(),
                2);
        upcomingProjectsRecyclerView.setAdapter(upcomingProjectsAdapter);
    }

    void loadUpcomingProjectsPosts() {
        // The network check blocks until the ping process ends, so it runs off the UI thread.
        final Thread loadUpcomingProjectsThread = new Thread() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    try {
                        String key = URLEncoder.encode(Utilities
                                .encryptData("upcoming_projects"), "UTF-8");

                        // Loading more with 20 posts asks for start 20 and end 30; a refresh with
                        // 20 posts asks for 0 to 20, keeping the same count.
                        int startIndex = isRefreshing ? 0 : upcomingProjectsPosts.size();

                        // A refresh with an empty list falls back to 0 to 10.
                        int endIndex = isRefreshing && upcomingProjectsPosts.size() != 0 ?
                                upcomingProjectsPosts.size() : startIndex + 10;

                        // FetchContent reads these by position: [0] index, [1] key, [2] start, [3]
                        // end.
                        final String[] data = new String[] {"4",
                                key,
                                Integer.toString(startIndex),
                                Integer.toString(endIndex)};
                        // An AsyncTask must be created and executed on the UI thread, hence the
                        // hop back.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FetchContent task = new FetchContent();
                                task.execute(data);
                            }
                        });
                    } catch (UnsupportedEncodingException e) {
                    }
                } else {
                    // On failure both the spinner stop and the dialog are posted to the UI thread
                    // by the helpers.
                    stopAnimation();
                    showDialog(getResources().getString(R.string.conn_error));
                }
            }
        };
        loadUpcomingProjectsThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for startAnimation, stopAnimation and loadOrUnloadBookmarks, which all look items
        // up in it.
        mainMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The first load starts here, after the menu exists, and again whenever the menu is
        // created.
        loadUpcomingProjectsPosts();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_share:
                shareIntent(getResources().getString(R.string.lordetec),
                        getResources().getString(R.string.website_link));
                break;

            case R.id.action_refresh:
                // Set before loading so the range starts at 0 and the result replaces the list.
                isRefreshing = true;
                loadUpcomingProjectsPosts();
                break;

            case R.id.action_bookmarks:
                loadOrUnloadBookmarks();
                break;

            case android.R.id.home:
                finish();
                break;
        }

        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.main_recycler_view));
        System.gc();
    }

    /**
     * Walks the view tree depth first, detaching background callbacks and clearing ImageView
     * bitmaps.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++)
                unbindDrawables(viewGroup.getChildAt(i));
            // AdapterView does not support removeAllViews()
            if (!(view instanceof AdapterView)) {
                // Runs after the loop so the children are handled before they are detached.
                viewGroup.removeAllViews();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Swaps between the fetched list and bookmarks, and the menu icon tracks which is shown.
     */
    private void loadOrUnloadBookmarks() {
        MenuItem item = mainMenu.findItem(R.id.action_bookmarks);
        if (isBookmarksLoaded) {
            isBookmarksLoaded = false;
            upcomingProjectsAdapter.addAllPosts(tempPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_action_not_important,
                    null));
        } else {
            isBookmarksLoaded = true;
            // Stored bookmarks for category id 4 are read on the UI thread.
            bookmarksPosts = upcomingProjectsAdapter.getBookmarks(4);
            // The copy is taken before addAllPosts refills the adapter's list, so the fetched
            // posts can be restored later.
            tempPosts = new ArrayList<>(upcomingProjectsPosts);
            upcomingProjectsAdapter.addAllPosts(bookmarksPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.ic_action_important,
                    null));
        }
    }

    /**
     * Starts the spinner, then runs a ping command (a ping.command system property overrides the
     * default) and treats exit code 0 as connected. On success it returns with the spinner still
     * running, and FetchContent's onPostExecute stops it; on failure or an exception it is stopped
     * here.
     */
    private boolean isNetworkAvailable() {
        boolean isConnected = false;
        startAnimation();
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            isConnected = exitValue == 0;
            return isConnected;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stopAnimation();
        return isConnected;
    }

    /**
     * Callable from any thread: it posts the dialog to the UI thread if the activity is still
     * alive and not finishing. The dialog cannot be cancelled, and OK only dismisses it.
     */
    private void showDialog(final String message) {
        if (upcomingProjectsActivityWeakRef.get() != null &&
                !upcomingProjectsActivityWeakRef.get().isFinishing()) {
            upcomingProjectsActivityWeakRef.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(UpcomingProjectsActivity.this);
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setIcon(ResourcesCompat
                            .getDrawable(getResources(), R.drawable.ic_action_error, null));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    private void startAnimation() {
        if (!isFetching) {
            // Replaces the refresh item with a rotating image that repeats until stopAnimation
            // removes it.
            UpcomingProjectsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = getLayoutInflater();
                    ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_image, null);
                    Animation rotation = AnimationUtils
                            .loadAnimation(UpcomingProjectsActivity.this,
                                    R.anim.refresh_animation);
                    rotation.setRepeatCount(Animation.INFINITE);
                    iv.startAnimation(rotation);
                    MenuItem m = mainMenu.findItem(R.id.action_refresh);
                    MenuItemCompat.setActionView(m, iv);
                    isFetching = true;
                }
            });
        }
    }

    private void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // Acts only while a spinner is shown, and also re-enables the adapter's load-more
                // button.
                if (MenuItemCompat.getActionView(m) != null && isFetching) {
                    MenuItemCompat.getActionView(m).clearAnimation();
                    MenuItemCompat.setActionView(m, null);
                    isFetching = false;
                    upcomingProjectsAdapter.disableOrEnableButton(true);
                }
            }
        });
    }

    void shareIntent(String postTitle, String postUrl) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, postTitle);
        // The title goes in the subject extra and the URL in the text extra, which targets share.
        shareIntent.putExtra(Intent.EXTRA_TEXT, postUrl);
        // Wrapped in a chooser so the user picks the app to share with.
        startActivity(Intent.createChooser(shareIntent, "Share"));
    }

    /**
     * The post goes to PostDisplayActivity as a Parcelable under POST_OBJECT, along with this
     * activity's title and the IS_PAGE flag.
     */
    void startPostActivity(Post post, boolean isPage) {
        Intent intent = new Intent(this, PostDisplayActivity.class);
        intent.putExtra("TITLE", getTitle());
        Bundle bundle = new Bundle();
        bundle.putParcelable("POST_OBJECT", post);
        intent.putExtras(bundle);
        intent.putExtra("IS_PAGE", isPage);
        startActivity(intent);
    }

    class FetchContent extends AsyncTask<String, Void, String> {
        private int index;
        // The first post asked for: a refresh always asks from 0.
        private int start;

        @Override
        protected String doInBackground(String... operation) {
            index = Integer.parseInt(operation[0]);
            start = Integer.parseInt(operation[2]);
            int end = Integer.parseInt(operation[3]);

            String category = "";
            // category is empty, so start 20 and end 30 give "&start=20&end=30".
            String other = "&start=" + start + "&end=" + end + category;

            return Utilities.getData(operation[1], other);
        }

        @Override
        protected void onPostExecute(String response) {
            Gson gson = new Gson();
            Type postArrayListType = new TypeToken<ArrayList<Post>>() {
            }.getType();
            try {
                // Gson returns null for a null or empty response, which becomes an empty list
                // below; malformed JSON lands in the catch.
                ArrayList<Post> posts = gson.fromJson(response, postArrayListType);

                // A start of 0 replaces the list; any other start appends to it.
                if (start == 0) {
                    upcomingProjectsAdapter
                            .addAllPosts( posts == null ? new ArrayList<Post>() : posts );
                } else {
                    upcomingProjectsAdapter
                            .addPosts(posts == null ? new ArrayList<Post>() : posts);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // These resets and the spinner stop run whether or not parsing succeeded. Only a
            // refresh's own result clears the flag, not a load more that lands during it.
            justStarted = false;
            if (start == 0) isRefreshing = false;
            stopAnimation();
        }
    }
}
