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
 * Main class that is responsible for orchestrating The main operations of fetching and displaying operations on the main content.
 * This class load the content, refresh the content as well as showing the bookmarked items
 *
 */
public class FinishedProjectsActivity extends AppCompatActivity {
    /**
     * Static, so its value carries over when the activity is recreated. onPostExecute sets it to
     * false after the first load.
     */
    private static boolean justStarted = true;
    boolean isRefreshing = false;
    /**
     * Lets showDialog tell whether the activity is still alive when it is called from a background
     * thread.
     */
    private WeakReference<FinishedProjectsActivity> finishedProjectsActivityWeakRef;
    private RecyclerView executedProjectsRecyclerView;
    private RecyclerView.LayoutManager executedProjectsLayoutManager;
    private NewsAdapter executedProjectsAdapter;
    private ArrayList<Post> executedProjectsPosts;
    private Menu mainMenu;
    private boolean isFetching;
    private ArrayList<Post> tempPosts;
    private ArrayList<Post> bookmarksPosts;
    private boolean isBookmarksLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishedProjectsActivityWeakRef = new WeakReference<>(this);
        setContentView(R.layout.main_layout);

        setupExecutedProjectsRecyclerView();
        setActionbarTitleFont();
    }

    private void setActionbarTitleFont() {
        ActionBar actionBar = getSupportActionBar();
        // Requires a theme that provides a support action bar, because getSupportActionBar is used
        // without a null check.
        SpannableString s = new SpannableString(actionBar.getTitle());
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    /**
     * to setup all of the necessary elements of the Recycler view element
     */
    private void setupExecutedProjectsRecyclerView() {
        executedProjectsRecyclerView = findViewById(R.id.main_recycler_view);
        executedProjectsRecyclerView.setHasFixedSize(true);

        executedProjectsLayoutManager = new LinearLayoutManager(this);
        executedProjectsRecyclerView.setLayoutManager(executedProjectsLayoutManager);

        executedProjectsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Keeps a list that already exists, so setting up again does not drop loaded posts.
        executedProjectsPosts = (executedProjectsPosts == null) ? new ArrayList<Post>() : executedProjectsPosts;
        tempPosts = new ArrayList<>();
        bookmarksPosts = new ArrayList<>();

        executedProjectsAdapter = new NewsAdapter(this, executedProjectsPosts, this, getMenuInflater(), 1);
        executedProjectsRecyclerView.setAdapter(executedProjectsAdapter);
    }

    /**
     * To get the executed Projects Posts from the server
     * Check if the activity will be a new load or just a refresh of the previous one
     * the number 3 before the data is to indicate that the category of the operation will be 3 (Executed Projects therefore)
     */
    void loadExecutedProjectsPosts() {
        // The ping inside isNetworkAvailable blocks until it finishes, so the check runs off the
        // UI thread.
        new Thread() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    String encryptedOperationString = null;
                    int start = 0, end;
                    try {
                        encryptedOperationString = URLEncoder.encode(Utilities.encryptData("executed_projects"), "UTF-8");
                        start = (isRefreshing) ? 0 : executedProjectsPosts.size();
                        // Refreshing with posts already shown reloads the same count from 0,
                        // otherwise ten more are requested. With 20 posts shown, a refresh asks
                        // for 0–20 and a normal load for 20–30. A refresh of an empty list asks
                        // for 0–10.
                        end = (!(isRefreshing && executedProjectsPosts.size() != 0)) ? start + 10 : executedProjectsPosts.size();
                        final String[] data = {"3", encryptedOperationString, Integer.toString(start), Integer.toString(end)};

                        // AsyncTask.execute must be called on the UI thread, so the task is handed
                        // back there.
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
                    stopAnimation();
                    //Start showing dialog
                    showDialog(getResources().getString(R.string.conn_error));
                }
            }
        }.start();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Loading starts here, not in onCreate, because the spinner code looks up the refresh item
        // in mainMenu, which is only set at this point.
        loadExecutedProjectsPosts();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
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
                isRefreshing = true;
                loadExecutedProjectsPosts();
                break;
        }
        // Every item, handled or not, is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.main_recycler_view));

        System.gc();
    }

    /**
     * Walks the whole view tree, detaching background callbacks and image bitmaps so the views no
     * longer hold on to drawables.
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
            // AdapterView does not support removeAllViews, so its children are only unbound, never
            // removed.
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

    //to load or unload the bookmark posts
    private void loadOrUnloadBookmarks() {
        MenuItem item = mainMenu.findItem(R.id.action_bookmarks);

        // Toggles between bookmarked posts and the fetched list. tempPosts holds the fetched list
        // while bookmarks are shown, so it can be put back.
        if (isBookmarksLoaded) {
            isBookmarksLoaded = false;
            executedProjectsAdapter.addAllPosts(tempPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_not_important, null));
        } else {
            isBookmarksLoaded = true;
            // Uses the same category number 3 that loadExecutedProjectsPosts sends as the first
            // request value.
            bookmarksPosts = executedProjectsAdapter.getBookmarks(3);
            // Takes a copy, so later changes to executedProjectsPosts do not alter the saved list.
            tempPosts = new ArrayList<>(executedProjectsPosts);
            executedProjectsAdapter.addAllPosts(bookmarksPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_important, null));
        }
    }

    //to check if there is an internet connection by pinging a public host
    private boolean isNetworkAvailable() {
        // Only the exception paths stop the spinner here. After a successful ping it keeps turning
        // until onPostExecute, and after a failed ping the caller stops it.
        startAnimation();
        boolean status = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            // An exit value of 0 means at least one reply came back.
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

    //to show a message to the user
    private void showDialog(final String message) {
        // Skips the dialog once the activity is gone or closing, because a dialog cannot be shown
        // on a finishing activity.
        if (finishedProjectsActivityWeakRef.get() == null || finishedProjectsActivityWeakRef.get().isFinishing())
            return;


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(FinishedProjectsActivity.this);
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

    //to start the animation
    private void startAnimation() {
        // Prevents a second spinner while one is already running. The flag is only set once the
        // posted runnable has run.
        if (isFetching) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_image, null);
                Animation rotation = AnimationUtils.loadAnimation(FinishedProjectsActivity.this, R.anim.refresh_animation);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                MenuItemCompat.setActionView(m, iv);
                isFetching = true;
            }
        });


    }

    //to stop the animation in the ActionBar
    private void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // Clears the spinner only when this activity set one, leaving the item's normal
                // icon alone otherwise.
                if (MenuItemCompat.getActionView(m) != null && isFetching) {
                    MenuItemCompat.getActionView(m).clearAnimation();
                    MenuItemCompat.setActionView(m, null);
                    isFetching = false;
                }
            }
        });
    }

    // to share the title and link with any other app
    void shareIntent(String title, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, link);

        startActivity(Intent.createChooser(intent, "Share"));
    }

    /*
     * to start an intent and pass on the information needed to display the details of the content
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

    /**
     * This task extends the AsyncTask, loading of content happens here
     */
    class FetchContent extends AsyncTask<String, Void, String> {
        //to store the category index of the fetching operation
        private int index;
        //the first post asked for: a refresh always asks from 0
        private int start;

        @Override
        protected String doInBackground(String... operation) {


            // The first value is the category code, and the second is the encoded operation string
            // passed to getData.
            index = Integer.parseInt(operation[0]);
            int end;
            String category;

            start = Integer.parseInt(operation[2]);
            end = Integer.parseInt(operation[3]);
            category = "";

            // category is empty, so the query holds only the range, for example
            // "&start=10&end=20".
            String other = "&start=" + start
                    + "&end=" + end
                    + category;
            return Utilities.getData(operation[1], other);
        }

        /**
         * When the task is done fetching the content it executes the following operations.
         *
         * @param response the string content representing the posts in JSON format
         *                  * This function adds the posts to the adapter, replacing them when refreshing
         */
        @Override
        protected void onPostExecute(String response) {
            Gson gson = new Gson();
            Type postArrayListType = new TypeToken<ArrayList<Post>>() {
            }.getType();
            try {
                // This local tempPosts hides the field of the same name, so the saved list used by
                // the bookmark toggle is left as it is.
                ArrayList<Post> tempPosts = gson.fromJson(response, postArrayListType);
                if (start == 0) {
                    // A refresh replaces the adapter's posts and a normal load appends to them. A
                    // null result, which Gson returns for empty input, is treated as an empty
                    // list.
                    executedProjectsAdapter.addAllPosts((tempPosts == null) ? new ArrayList<Post>() : tempPosts);
                } else {
                    executedProjectsAdapter.addPosts((tempPosts == null) ? new ArrayList<Post>() : tempPosts);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            justStarted = false;
            // Cleared by a refresh's own result so the next load appends instead of replacing; a
            // load more that lands during a refresh leaves it set.
            if (start == 0) isRefreshing = false;
            stopAnimation();
        }

    }
}
