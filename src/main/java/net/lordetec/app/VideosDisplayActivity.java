package net.lordetec.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class VideosDisplayActivity extends AppCompatActivity {

    private RecyclerView videosRecyclerView;
    private RecyclerView.LayoutManager videosLayoutManager;
    private PostsAdapter videosAdapter;
    private ArrayList<Post> videos;
    private ArrayList<Post> tempPosts;
    private ArrayList<Post> bookmarksPosts;
    private Menu mainMenu;
    private boolean isFetching = false;
    boolean isRefreshing = false;
    private boolean isBookmarksLoaded = false;
    private String videoCategory;
    private boolean isPlayingVideo = false;
    private boolean foundFile = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        videoCategory = getIntent().getStringExtra("CATEGORY_NAME");

        // Set views and layout.
        setContentView(R.layout.activity_medias);
        setupVideosRecyclerView();
        setActionbarTitleFont();
    }

    /**
     * Sets the font for the title of the action bar.
     */
    private void setActionbarTitleFont() {
        ActionBar actionBar = getSupportActionBar();
        SpannableString s = new SpannableString(actionBar.getTitle());
        // The span covers the whole title, from 0 to its length.
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    private void setupVideosRecyclerView() {
        // Instantiate a Recycler view for the items.
        videosRecyclerView = findViewById(R.id.media_recycler_view);

        // The size of the recycler view doesn't depend on its content.
        videosRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        videosLayoutManager = new LinearLayoutManager(this);
        videosRecyclerView.setLayoutManager(videosLayoutManager);

        videosRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // prepare the list of videos shown by the recycler view.
        videos = videos == null ? new ArrayList<>() : videos;

        // prepare temporary and bookmarks post arrays if the bookmarks filter is activated.
        tempPosts = new ArrayList<>();
        bookmarksPosts = new ArrayList<>();

        // create the adapter which will fill our recycler view.
        videosAdapter = new PostsAdapter(this, videos, this, getMenuInflater(), 1);
        videosRecyclerView.setAdapter(videosAdapter);
    }

    /**
     * loads videos from the server.
     */
    void loadVideos() {
        new Thread() {
            @Override
            public void run() {
                // This runs the blocking ping, so it must stay on this worker thread and off the
                // UI thread.
                if (isNetworkAvailable()) {
                    try {
                        String operationKey = Utilities.encryptData("videos");
                        operationKey  = URLEncoder.encode(operationKey, "UTF-8");
                        // A refresh restarts from the first post, while loading more continues
                        // after the posts already held. With 25 posts loaded, loading more asks
                        // for 25 to 35 and a refresh asks for 0 to 25.
                        int start = !isRefreshing ? videos.size() : 0;
                        final int end;

                        // set the count of posts to load in case we are refreshing.
                        if (!isRefreshing || videos.size() == 0) {
                            end = start + 10;
                        }
                        else {
                            end = videos.size();
                        }

                        // FetchVideos reads these by position: 0 is parsed as an int, 1 is the
                        // encoded key, 2 and 3 are the range bounds. Keep both sides in the same
                        // order.
                        final String[] data = {"6", operationKey, Integer.toString(start), Integer.toString(end)};
                        // This body runs on a plain thread, so the AsyncTask is started from the
                        // UI thread instead.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // call the AsyncTask that will fetch the data and fill the RecyclerView.
                                FetchVideos task = new FetchVideos();
                                task.execute(data);
                            }
                        });
                    } catch (UnsupportedEncodingException ex) {

                    }
                }
                else {
                    // isNetworkAvailable leaves the animation running when the ping completes with
                    // a failing exit code, so it is stopped here.
                    stopAnimation();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(VideosDisplayActivity.this);
                            builder.setMessage(R.string.conn_error)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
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
            }
        }.start();
    }

    /**
     * Starts the animation of the refresh button.
     */
    private void startAnimation() {
        // isFetching only becomes true once the posted runnable runs, so two quick calls can both
        // pass this check.
        if (!isFetching) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_image, null);

                    // update the view of the menu button.
                    Animation rotation = AnimationUtils.loadAnimation(VideosDisplayActivity.this, R.anim.refresh_animation);
                    rotation.setRepeatCount (Animation.INFINITE);
                    iv.startAnimation(rotation);

                    // set the new view for the refresh icon.
                    MenuItem m = mainMenu.findItem(R.id.action_refresh);
                    MenuItemCompat.setActionView(m, iv);
                    isFetching = true;
                }
            });
        }
    }

    /**
     * Stops the fetch animation.
     */
    private void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // This does nothing unless an animated view is still attached, so repeated calls
                // are harmless.
                if (MenuItemCompat.getActionView(m) != null && isFetching) {
                    MenuItemCompat.getActionView(m).clearAnimation();
                    MenuItemCompat.setActionView(m, null);
                    isFetching = false;
                }
            }
        });
    }

    /**
     * Starts a WebView in order to play the given video normally in full screen.
     * @param videoPost the video post to play in the WebView.
     */
    void playVideo(Post videoPost) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        View videoPlayerView =  LayoutInflater.from(this).inflate(R.layout.video_player, null);
        WebView videoView = (WebView) videoPlayerView;
        videoView.getSettings().setJavaScriptEnabled(true);
        videoView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Reset on every call so that an earlier failure does not stop later videos from opening.
        foundFile = true;

        // try to load the video in the WebView.
        try {
            videoView.loadUrl(videoPost.getPermalink());
            videoView.requestFocus();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            foundFile = false;
            Toast.makeText(this, getResources().getString(R.string.video_file_error), Toast.LENGTH_LONG).show();
        }

        // Each dismissal restores portrait and destroys this WebView, so every dialog owns its own
        // WebView.
        alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                VideosDisplayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    // return it to portrait before we come out.
                videoView.destroy();
            }
        });

        // Landscape and the dialog are applied only when loadUrl did not throw. After a failure
        // only the toast is shown.
        if (foundFile) {
            VideosDisplayActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);    // set it to horizontal.

            // add the view to the Alert Dialog to get filled in the dialog.
            alertBuilder.setView(videoPlayerView);
            AlertDialog alert = alertBuilder.create();

            // Maximize the Alert Dialog
            WindowManager.LayoutParams layoutParameters = new WindowManager.LayoutParams();
            // The dialog's window attributes are copied first, so only the width and height
            // change.
            layoutParameters.copyFrom(alert.getWindow().getAttributes());
            layoutParameters.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParameters.height = WindowManager.LayoutParams.MATCH_PARENT;
            alert.show();
            // The full-screen size is applied after show(), once the dialog's window has been laid
            // out.
            alert.getWindow().setAttributes(layoutParameters);
        }
    }

    /**
     * checks if the network is available at the time of execution.
     * The refresh animation keeps running unless the check itself fails.
     * @return True if the device is connected to the internet, false otherwise.
     */
    private boolean isNetworkAvailable() {
        boolean isConnected = false;
        // startAnimation posts to the UI thread and uses mainMenu, so mainMenu must already be set
        // before any load begins.
        startAnimation();

        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            isConnected = (exitValue == 0);
            // On success the animation keeps running until FetchVideos.onPostExecute stops it.
            return isConnected;
        } catch (IOException e) { e.printStackTrace(); } catch (InterruptedException e) { e.printStackTrace(); }
        stopAnimation();

        return isConnected;
    }

    /**
     * Load the menu and the content of the recycler view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Loading starts here rather than in onCreate because the refresh animation needs
        // mainMenu, which is only set above.
        loadVideos();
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
                // The flag is set before loadVideos, whose thread reads it to choose the range.
                // onPostExecute clears it afterwards.
                this.isRefreshing = true;
                loadVideos();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The medias_root layout is walked after super.onDestroy() to drop bitmaps and background
        // callbacks.
        unbindDrawables(findViewById(R.id.medias_root));
        System.gc();
    }

    /**
     * Unloads the background images of the views when destroyed in order to free RAM memory.
     * @param view the View for which drawables should be removed.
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
            // Unbinding is depth first, so each child's bitmap and background callback are
            // released before its parent is emptied.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }

            // AdapterView does not support removeAllViews, so only its children are unbound and
            // they stay attached.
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

    /**
     * Loads bookmarked items according to their category if they are activated. Unloads bookmarked items otherwise.
     */
    private void loadOrUnloadBookmarks() {
        MenuItem item = mainMenu.findItem(R.id.action_bookmarks);

        // The bookmark filter is a toggle. tempPosts holds the unfiltered list, and switching the
        // filter off puts that list back.
        if (isBookmarksLoaded) {
            isBookmarksLoaded = false;
            videosAdapter.addAllPosts(tempPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_not_important, null));
        }
        else {
            isBookmarksLoaded = true;
            // This is the same value that loadVideos sends as the first request field.
            int category = 6;

            // copy bookmarked items to the class variable.
            bookmarksPosts = videosAdapter.getBookmarks(category);

            // save items not bookmarked in the class temporary variable.
            tempPosts = new ArrayList<>(videos);

            // fill the adapter with bookmarked items.
            videosAdapter.addAllPosts(bookmarksPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_important, null));
        }
    }

    /**
     * Creates an intent to share a subject with third party apps.
     * @param subject the subject of the share.
     * @param link the link, sent as the text of the share.
     */
    void shareIntent(String subject, String link) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        // The text goes in as the subject and the link as the body.
        i.putExtra(android.content.Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(i, "Share"));
    }

    /**
     * AsyncTask that will fill the RecyclerView with the posts as they become available.
     */
    class FetchVideos extends AsyncTask<String, Void, String> {
        private int index;      //the index of the category which the thread is refreshing.
        private int start;      //the first post asked for: a refresh always asks from 0.

        @Override
        protected String doInBackground(String... operation) {

            String otherData;
            index = Integer.parseInt(operation[0]);
            start = Integer.parseInt(operation[2]);
            int end = Integer.parseInt(operation[3]);

            // initialize otherData and set it according to the the post `category` name if exists.
            String category = "";
            try {
                category = "&category=" + URLEncoder.encode(videoCategory, "UTF-8");
            } catch (UnsupportedEncodingException ex) {

            }

            // Example: start 25, end 35 and category "News" give "&start=25&end=35&category=News".
            // If encoding fails, the category part is left out.
            otherData = "&start=" + start + "&end="  + end + category;

            return Utilities.getData(operation[1], otherData);
        }

        @Override
        protected void onPostExecute(String data) {
            Gson gson = new Gson();
            final Type postArrayListType = new TypeToken<ArrayList<Post>>(){}.getType();

            try {
                // An empty or "null" body gives a null list. It is treated below as an empty list,
                // so a refresh then clears the adapter.
                ArrayList<Post> list = gson.fromJson(data, postArrayListType);

                if (start == 0) {
                    // we are refreshing so add items but clear the already existing ones first.
                    videosAdapter.addAllPosts(list == null ? new ArrayList<Post>() : list);
                }
                else {
                    // we are not refreshing so add items to the older list.
                    videosAdapter.addPosts(list == null ? new ArrayList<Post>() : list);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // A refresh's own result resets this even when parsing throws, so the next load appends
            // instead of replacing, and a load more that lands during a refresh leaves it set.
            if (start == 0) isRefreshing = false;
            stopAnimation();
        }
    }
}
