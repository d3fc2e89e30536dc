/*
 * Shows news posts in a list and pages them in from the server ten at a time. onCreateOptionsMenu
 * stores mainMenu and then starts the first load, since the spinner code finds the refresh item
 * through it. loadNewsPosts pings on a worker thread, computes start and end offsets, and runs
 * FetchContent on the UI thread. FetchContent either replaces the list (start 0) or appends to it,
 * clears isRefreshing and stops the spinning refresh icon. The bookmarks item swaps the adapter
 * between the fetched posts, kept in tempPosts, and the adapter's stored bookmarks.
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

/**
 * Lists news posts through NewsAdapter in mode 0, with load more, refresh and the stored bookmarks.
 */
public class NewsActivity extends AppCompatActivity {
    /**
     * Static, so it is shared across instances; each handled result sets it to false.
     */
    private static boolean justStarted = true;
    /**
     * Set by the refresh item and read when choosing offsets. Only a result that started at 0
     * clears it.
     */
    boolean isRefreshing = false;
    /**
     * Lets showDialog drop the dialog once the activity is gone or finishing.
     */
    private WeakReference<NewsActivity> newsActivityWeakRef;
    private RecyclerView newsRecyclerView;
    private RecyclerView.LayoutManager newsLayoutManager;
    private NewsAdapter newsAdapter;
    /**
     * The list given to the adapter. Its size becomes the next load offset, so paging only
     * advances if the adapter's add methods change this same list object.
     */
    private ArrayList<Post> newsPosts;
    private Menu mainMenu;
    /**
     * True while the rotating refresh view is shown. It is changed only inside runnables posted to
     * the UI thread.
     */
    private boolean isFetching;
    /**
     * Holds a copy of the fetched posts while bookmarks are shown, so they can be restored.
     */
    private ArrayList<Post> tempPosts;
    private ArrayList<Post> bookmarksPosts;
    /**
     * Records whether the list is currently showing bookmarks.
     */
    private boolean isBookmarksLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newsActivityWeakRef = new WeakReference<>(this);
        setContentView(R.layout.main_layout);

        setupNewsRecyclerView();
        setActionbarTitleFont();
    }

    private void setActionbarTitleFont() {
        ActionBar actionBar = getSupportActionBar();
        SpannableString s = new SpannableString(actionBar.getTitle());
        // The custom typeface spans the whole title, from 0 to its length.
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    private void setupNewsRecyclerView() {
        newsRecyclerView = findViewById(R.id.main_recycler_view);
        newsRecyclerView.setHasFixedSize(true);

        newsLayoutManager = new LinearLayoutManager(this);
        newsRecyclerView.setLayoutManager(newsLayoutManager);

        newsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // An existing list is kept; on a fresh create the field is null, so a new one is made.
        newsPosts = (newsPosts == null) ? new ArrayList<Post>() : newsPosts;
        tempPosts = new ArrayList<>();
        bookmarksPosts = new ArrayList<>();

        newsAdapter = new NewsAdapter(this, newsPosts, this, getMenuInflater(), 0);
        newsRecyclerView.setAdapter(newsAdapter);
    }

    void loadNewsPosts() {
        // Work moves off the UI thread because isNetworkAvailable waits for the ping process.
        new Thread() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    String encryptedOperationString = null;
                    int start = 0, end;
                    try {
                        // The encrypted operation name is URL-encoded for the query string. UTF-8
                        // is always supported, so the catch is not reached in practice.
                        encryptedOperationString = URLEncoder.encode(Utilities.encryptData("news"), "UTF-8");
                        // A load more continues after the shown posts. With 10 shown the request
                        // is start 10, end 20.
                        start = (isRefreshing) ? 0 : newsPosts.size();
                        // A refresh re-fetches as many posts as are shown: with 10 shown, start 0
                        // and end 10. An empty list gives start 0 and end 10.
                        end = (!(isRefreshing && newsPosts.size() != 0)) ? start + 10 : newsPosts.size();
                        // The positions must match what FetchContent parses: index, operation,
                        // start, end.
                        final String[] data = {"0", encryptedOperationString, Integer.toString(start), Integer.toString(end)};

                        // The AsyncTask is created and executed on the UI thread, as its API
                        // expects.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FetchContent task = new FetchContent();
                                task.execute(data);
                            }
                        });
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else {
                    // Without a connection, the spinner is stopped and the error dialog is posted.
                    stopAnimation();
                    showDialog(getResources().getString(R.string.conn_error));
                }
            }
        }.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Assigned before loading, because the spinner methods read the refresh item from it.
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        loadNewsPosts();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                shareIntent(getResources().getString(R.string.lordetec), getResources().getString(R.string.website_link));
                break;
            case R.id.action_bookmarks:
                loadOrUnloadBookmarks();
                break;
            case R.id.action_refresh:
                // Must be set first, because loadNewsPosts picks the offsets from this flag.
                isRefreshing = true;
                loadNewsPosts();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches drawables from the list's views after destroy. System.gc is only a request.
        unbindDrawables(findViewById(R.id.main_recycler_view));

        System.gc();
    }

    /**
     * Recurses through the tree. It clears background callbacks and ImageView bitmaps, and removes
     * children from every group except an AdapterView, where removeAllViews throws
     * UnsupportedOperationException.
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
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            if (!(view instanceof AdapterView)) {
                viewGroup.removeAllViews();
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void loadOrUnloadBookmarks() {
        // Toggles between fetched posts and bookmarks and swaps the item icon to match.
        MenuItem item = mainMenu.findItem(R.id.action_bookmarks);

        if (isBookmarksLoaded) {
            isBookmarksLoaded = false;
            newsAdapter.addAllPosts(tempPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_not_important, null));
        } else {
            isBookmarksLoaded = true;
            // Asks the adapter for bookmarks of type 0. ArticlesActivity passes 1 for its own.
            bookmarksPosts = newsAdapter.getBookmarks(0);
            // Copying, rather than keeping the reference, protects the snapshot from whatever
            // addAllPosts does to the shown list.
            tempPosts = new ArrayList<>(newsPosts);
            newsAdapter.addAllPosts(bookmarksPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_important, null));
        }
    }

    /**
     * Shows the spinner, runs one ping (the ping.command property can override the command) and
     * blocks until it exits. Exit code 0 means reachable. Normal returns leave the spinner for
     * FetchContent or the caller's else branch to stop. Only an exception reaches stopAnimation
     * here and returns false.
     */
    private boolean isNetworkAvailable() {
        startAnimation();
        boolean status = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            if (exitValue == 0) {
                status = true;
            }
            return status;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stopAnimation();
        return status;
    }

    private void showDialog(final String message) {
        // A dialog cannot be shown on a finishing activity's window, so the call returns instead.
        if (newsActivityWeakRef.get() == null || newsActivityWeakRef.get().isFinishing())
            return;

        // Posted to the UI thread because failures are reported from the worker thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NewsActivity.this);
                // The dialog is not cancelable, so it closes only through the OK button, which
                // just dismisses it.
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.setTitle(getResources().getString(R.string.error));
                builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_error, null));
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    private void startAnimation() {
        // Prevents a second spinner while one is already shown.
        if (isFetching) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The refresh item's action view is replaced with an image that rotates endlessly
                // until stopAnimation clears it.
                ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_image, null);
                Animation rotation = AnimationUtils.loadAnimation(NewsActivity.this, R.anim.refresh_animation);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                MenuItemCompat.setActionView(m, iv);
                isFetching = true;
            }
        });

    }

    private void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // Acts only when a spinner is present, so repeated calls do nothing.
                if (MenuItemCompat.getActionView(m) != null && isFetching) {
                    MenuItemCompat.getActionView(m).clearAnimation();
                    MenuItemCompat.setActionView(m, null);
                    isFetching = false;
                }
            }
        });
    }

    void shareIntent(String title, String link) {
        // Shares plain text, with the title as subject and the link as body, through a system
        // chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, link);

        startActivity(Intent.createChooser(intent, "Share"));
    }

    void startPostActivity(Post post, boolean isPage) {
        Intent intent = new Intent(this, PostDisplayActivity.class);
        intent.putExtra("TITLE", getTitle());
        Bundle bundle = new Bundle();
        // The post is passed as a Parcelable under POST_OBJECT, with the screen title and IS_PAGE.
        bundle.putParcelable("POST_OBJECT", post);
        intent.putExtras(bundle);
        intent.putExtra("IS_PAGE", isPage);
        startActivity(intent);
    }

    /**
     * Fetches a page of news in the background and applies it on the UI thread.
     */
    class FetchContent extends AsyncTask<String, Void, String> {
        private int index;
        // The first post asked for: a refresh always asks from 0.
        private int start;

        @Override
        protected String doInBackground(String... operation) {

            // Reads the entries in the order loadNewsPosts built them: 0 index, 1 operation, 2
            // start, 3 end.
            index = Integer.parseInt(operation[0]);
            int end;
            String category;

            start = Integer.parseInt(operation[2]);
            end = Integer.parseInt(operation[3]);
            category = "";

            // With start 10 and end 20 this gives "&start=10&end=20".
            String other = "&start=" + start
                    + "&end=" + end
                    + category;
            return Utilities.getData(operation[1], other);
        }

        @Override
        protected void onPostExecute(String response) {
            Gson gson = new Gson();
            // The TypeToken supplies the ArrayList<Post> element type that Gson needs.
            Type postArrayListType = new TypeToken<ArrayList<Post>>() {
            }.getType();
            try {
                // This local shadows the tempPosts field, so the bookmark snapshot is left
                // untouched.
                ArrayList<Post> tempPosts = gson.fromJson(response, postArrayListType);
                // Start 0 replaces the shown posts and any other start appends. A null result
                // becomes an empty list. A parse error is printed and leaves the list unchanged.
                if (start == 0) {
                    newsAdapter.addAllPosts((tempPosts == null) ? new ArrayList<Post>() : tempPosts);
                } else {
                    newsAdapter.addPosts((tempPosts == null) ? new ArrayList<Post>() : tempPosts);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            justStarted = false;
            // Only a refresh's own result clears the flag, not a load more that lands during it.
            if (start == 0) isRefreshing = false;
            // Also runs after a parse failure, so the spinner stops whenever a response arrives.
            stopAnimation();
        }

    }
}
