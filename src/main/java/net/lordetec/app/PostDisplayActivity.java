/*
 * Shows one post in a WebView. Creating the options menu starts a background ping. When it
 * succeeds, the post's page is fetched with Jsoup, the site's header, navigation and footer are
 * hidden, and the trimmed HTML is loaded. When offline, a saved web archive is shown if the post
 * is bookmarked. A bookmark is a database row through PostDatabaseHandler plus an archive of the
 * WebView's current page, named by post id, in a Bookmarks folder on external storage. A spinning
 * refresh icon, tracked by isFetching, marks loads in progress and holds off new bookmarks. Up
 * navigation goes to the list for the post's category.
 */
package net.lordetec.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PostDisplayActivity extends AppCompatActivity {

    /**
     * Set in onCreateOptionsMenu, and the animation methods dereference it. Loads only begin from
     * that callback or the refresh item, so it is assigned first.
     */
    private Menu mainMenu;
    /**
     * True while the refresh spinner shows. It is set and cleared only inside the runnables posted
     * to the UI thread.
     */
    private boolean isFetching = false;
    private WebView webView;
    private boolean isPage;
    private String postUrl;
    private String postTitle;
    private MenuItem bookmarksMenuItem;
    private Post post;
    /**
     * showDialog reads this to skip the dialog once the activity is finishing.
     */
    private WeakReference<PostDisplayActivity> postsDisplayActivityWeakRef;
    /**
     * Copied from the post and used only to pick the parent activity for Up navigation.
     */
    private int postCategory;
    private boolean justStarted = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postsDisplayActivityWeakRef = new WeakReference<>(this);
        setTitle(getIntent().getStringExtra("TITLE"));
        // The post arrives as a Parcelable extra and is dereferenced at once, so the launching
        // intent must supply it.
        post = getIntent().getParcelableExtra("POST_OBJECT");
        // Category 2 takes its address from the last-modification field. Every other category uses
        // the permalink.
        postUrl = post.getCategory() != 2? post.getPermalink() : post.getLastModification();
        postTitle = post.getTitle();
        postCategory = post.getCategory();
        // Defaults to false. When true, GetPageContent also hides the first col-md-3 block.
        isPage = getIntent().getBooleanExtra("IS_PAGE", false);
        setContentView(R.layout.activity_post_display);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionbarTitleFont();

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                startAnimation();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                stopAnimation();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The test is a substring match over the whole URL, so any address containing
                // file, wyciwyg or frame anywhere is dropped rather than loaded. A path with
                // profile in it is one such case.
                if(!url.contains("file") && !url.contains("wyciwyg") && !url.contains("frame")){
                    try{
                        view.loadUrl(url);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                // Returning true in every case means the WebView never follows a link on its own;
                // only the loadUrl above navigates.
                return true;
            }
        });
    }

    private void setActionbarTitleFont(){
        ActionBar actionBar = getSupportActionBar();
        // The whole current title is wrapped in a span with the named font, so this must run after
        // setTitle in onCreate.
        SpannableString s = new SpannableString(actionBar.getTitle());
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"), 0, s.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    private void startAnimation(){
        // This is also reached from worker threads through isNetworkAvailable, so the view work is
        // posted to the UI thread. The isFetching check avoids stacking a second spinner.
        if(!isFetching){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_image, null);
                    Animation rotation = AnimationUtils.loadAnimation(PostDisplayActivity.this, R.anim.refresh_animation);
                    // INFINITE keeps the rotation going until stopAnimation clears it.
                    rotation.setRepeatCount(Animation.INFINITE);
                    iv.startAnimation(rotation);
                    MenuItem m = mainMenu.findItem(R.id.action_refresh);
                    // Setting the spinning image as the item's action view replaces its normal
                    // icon.
                    MenuItemCompat.setActionView(m, iv);
                    isFetching = true;
                }
            });
        }
    }

    private void stopAnimation(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // Does nothing unless a spinner is showing, so extra stop calls, such as several
                // onPageFinished events, have no effect.
                if(MenuItemCompat.getActionView(m) != null && isFetching){
                    MenuItemCompat.getActionView(m).clearAnimation();
                    MenuItemCompat.setActionView(m, null);
                    isFetching = false;
                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mainMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        bookmarksMenuItem = menu.findItem(R.id.action_bookmarks);

        // Category -1 hides the bookmark item and skips the lookup, leaving the post's bookmark
        // flag as it arrived.
        if(post.getCategory() != -1) {
            PostDatabaseHandler handler = new PostDatabaseHandler(this, "Post", null, 1);
            // Bookmark state comes from the stored rows by post_id, so the icon matches the
            // database rather than the parceled flag.
            if (handler.doesPostExists(post.getPostId())) {
                post.setIsBookmarked(true);
                bookmarksMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_action_important, null));
            } else {
                post.setIsBookmarked(false);
                bookmarksMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(),
                        R.drawable.ic_action_not_important, null));
            }
        }else{
            bookmarksMenuItem.setVisible(false);
        }
        // The connectivity check runs a ping and blocks until the process exits, so it runs on a
        // worker thread and its result is acted on back on the UI thread.
        new Thread() {
            public void run() {
                final boolean available = isNetworkAvailable();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(available){
                            GetPageContent task = new GetPageContent();
                            task.execute(postUrl);
                        }else{
                            // Offline, a bookmarked post is shown from its saved archive. The name
                            // must match what addBookmark writes: the post id plus .xml before
                            // KitKat, or plus .mht from KitKat on.
                            if(post.getIsBookmarked()){
                                try{
                                    File sdCard = Environment.getExternalStorageDirectory();
                                    File dir = new File(sdCard.getAbsolutePath() + "/AnsarAlsuna/Bookmarks");
                                    dir.mkdirs();
                                    String fileName = Integer.toString(post.getPostId());
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                                        fileName = fileName + ".xml";
                                    }else{
                                        fileName = fileName + ".mht";
                                    }
                                    File bookmarkFile = new File(dir, fileName);
                                    WebSettings offlineSettings = webView.getSettings();
                                    // Script and file-URL access are turned off before a local
                                    // archive loads. These settings belong to this WebView, so
                                    // later loads in this activity keep them.
                                    offlineSettings.setJavaScriptEnabled(false);
                                    offlineSettings.setAllowFileAccessFromFileURLs(false);
                                    offlineSettings.setAllowUniversalAccessFromFileURLs(false);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                                        // Before KitKat, the whole archive is read into memory,
                                        // decoded to a String and passed to the WebView as
                                        // web-archive XML data.
                                        FileInputStream is = new FileInputStream(bookmarkFile);

                                        int size = is.available();
                                        byte[] buffer = new byte[size];
                                        is.read(buffer);
                                        is.close();

                                        String text = new String(buffer);

                                        webView.loadDataWithBaseURL(null, text,
                                            "application/x-webarchive-xml", "UTF-8", null);
                                    }else{
                                        String path = "file://" + bookmarkFile.getPath();
                                        webView.loadUrl(path);
                                    }

                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }else {
                                // When offline and not bookmarked there is nothing to show, so an
                                // error dialog appears.
                                showDialog(getResources().getString(R.string.conn_error));
                            }
                        }
                    }
                });
            }
        }.start();

        return true;
    }

    // Checks connectivity by pinging a public DNS server once.
    private boolean isNetworkAvailable() {
        boolean available = false;
        // Starts the spinner for the ping. This method runs on worker threads, which
        // startAnimation allows for.
        startAnimation();
        Runtime runtime = Runtime.getRuntime();
        try {
            // The command can be replaced through the ping.command system property. Exit code 0
            // counts as reachable.
            Process ipProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            ipProcess.destroy();
            available = exitValue == 0;
            // The try block returns once the ping finishes, whatever its exit value, so the
            // spinner keeps running until a page load's onPageFinished stops it. Only an exception
            // reaches stopAnimation below.
            return available;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stopAnimation();
        return available;
    }

    private void showDialog(final String message){
        // The dialog is built only while the activity is still live and not finishing.
        if(postsDisplayActivityWeakRef.get() != null && !postsDisplayActivityWeakRef.get().isFinishing()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PostDisplayActivity.this);
                    // Not cancelable, so only OK closes it. The OK handler does nothing beyond the
                    // default dismissal.
                    builder.setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setIcon(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_action_error, null));
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });
        }
    }

    void shareIntent(String title, String link) {

        // The title goes as the subject and the post address as the text, offered through a system
        // chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, link);

        startActivity(Intent.createChooser(share, "Share"));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home returns true directly. Every other item falls through to the super call at
                // the end.
                finish();
                return true;
            case R.id.action_share:
                shareIntent(postTitle, postUrl);
                break;
            case R.id.action_bookmarks:
                // Removal is always allowed and the icon flips at once, while the row and file
                // deletion finish on a background thread.
                if(post.getIsBookmarked()){
                    removeBookmark(post);
                    post.setIsBookmarked(false);
                    bookmarksMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(),
                            R.drawable.ic_action_not_important, null));
                    Toast.makeText(this, getResources().getString(R.string.removed_from_bookmarks),
                            Toast.LENGTH_LONG).show();
                }else{
                    // Adding waits until no load is running, since addBookmark archives whatever
                    // the WebView holds at that moment.
                    if(!isFetching){
                        addBookmark(post);
                        post.setIsBookmarked(true);
                        bookmarksMenuItem.setIcon(ResourcesCompat.getDrawable(getResources(),
                                R.drawable.ic_action_important, null));
                        Toast.makeText(this, getResources().getString(R.string.added_to_bookmarks),
                                Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(this, getResources().getString(R.string.wait_message),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.action_refresh:
                // The ping blocks, so it runs off the UI thread and only the reload is posted
                // back. If the ping fails, nothing is reloaded.
                new Thread() {
                    public void run() {
                        if(isNetworkAvailable()){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.reload();
                                }
                            });
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addBookmark(Post post){
        PostDatabaseHandler handler = new PostDatabaseHandler(this, "Post", null, 1);
        // Only a post not yet stored is added, so repeated taps do not make duplicate rows or
        // archives.
        if(!handler.doesPostExists(post.getPostId())){
            // The current row count becomes the post's database id, so three stored bookmarks give
            // id 3. addPost does not write this value; SQLite assigns the id column itself.
            int id = handler.getPostsCount();
            post.setDatabaseId(id);
            handler.addPost(post);
            try{
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/AnsarAlsuna/Bookmarks");
                dir.mkdirs();
                String fileName = dir.toString() + File.separator + Integer.toString(post.getPostId());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    fileName = fileName + ".xml";
                }else{
                    fileName = fileName + ".mht";
                }
                // Writes the page to the same path that the offline branch and removeBookmark
                // rebuild, using the same KitKat extension split.
                webView.saveWebArchive(fileName);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void removeBookmark(final Post post){
        new Thread() {
            public void run() {
                // Runs on a background thread. The caller has already changed the icon and shown
                // the toast without waiting for it.
                PostDatabaseHandler handler = new PostDatabaseHandler(PostDisplayActivity.this, "Post", null, 1);
                handler.deletePost(post.getPostId());
                try{
                File sdCard = Environment.getExternalStorageDirectory();
                File dir = new File(sdCard.getAbsolutePath() + "/AnsarAlsuna/Bookmarks");
                dir.mkdirs();
                String fileName = Integer.toString(post.getPostId());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    fileName = fileName + ".xml";
                }else{
                    fileName = fileName + ".mht";
                }
                File bookmarkFile = new File(dir, fileName);
                // delete returns false for a missing file, and that result is ignored.
                bookmarkFile.delete();
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }.start();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Walks the layout from web_view_root to detach drawable callbacks and drop bitmaps, then
        // requests a garbage collection.
        unbindDrawables(findViewById(R.id.web_view_root));
        System.gc();
    }

    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            // Clearing the callback stops the drawable from keeping a reference back to its view.
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup)
        {
            // Children are cleared depth-first before their parent is emptied.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // AdapterView does not support removeAllViews, so its children stay attached.
            if (!(view instanceof AdapterView)) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    /**
     * Fetches postUrl on a background thread and returns the page with the site layout around the
     * post hidden. onPostExecute hands the result to the WebView.
     */
    class GetPageContent extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner starts before the fetch, and onPageFinished after loadData stops it.
            startAnimation();
        }

        @Override
        protected String doInBackground(String... operationData) {

            String html = "";
            try {
                // In Jsoup, timeout(0) means no limit, so a stalled server keeps this task
                // waiting.
                Document doc = Jsoup.connect(operationData[0]).timeout(0).get();
                // The style is inserted right after the head element and turns off clicks and the
                // pointer cursor on every link.
                String styleTag = "<style>a {pointer-events: none;cursor: default;}</style>";
                doc.select("head").after(styleTag);

                // The tenth col-md-12 element, index 9, is hidden only when at least ten exist.
                // With nine matches, contentColumn is null and nothing is hidden for it.
                Element contentColumn = (doc.select(".col-md-12").size() < 10)? null : doc.select(".col-md-12").get(9);
                // For pages, the first col-md-3 block is hidden as well.
                Element pageColumn = (isPage && doc.select(".col-md-3").size() >= 1)? doc.select(".col-md-3").get(0) : null;

                // Site chrome (header, navigation, side columns, footers) hidden so only the post shows.
                Element[] columns = {
                        doc.select(".header").first(),
                        doc.select(".nav").first(),
                        doc.select(".nav2").first(),
                        doc.select(".nav3").first(),
                        doc.select(".news_play").first(),
                        (doc.select(".side_in").size() < 1)? null : doc.select(".side_in").get(0),
                        contentColumn,
                        pageColumn,
                        doc.select(".footer_one").first(),
                        doc.select(".footer").first()
                };
                // Null entries are columns that were not found, as first() gives for a selector
                // with no match.
                for(Element element : columns){
                    if(element != null){
                        // The inline display:none overwrites any style attribute the element
                        // already had.
                        element.attr("style", "display:none");
                    }
                }


                html = doc.html();

            } catch (IOException e) {
                // On a network failure html stays empty, so the WebView loads an empty page.
                e.printStackTrace();
            }
            return html;
        }

        @Override
        protected void onPostExecute(String html) {
            // Runs on the UI thread, where the WebView may be used.
            webView.loadData(html, "text/html; charset=utf-8", "utf-8");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Both the support and framework parent lookups share one mapping, so Up goes to the same
        // screen either way.
        return getParentActivityIntentImpl();
    }

    @Override
    public Intent getParentActivityIntent() {
        return getParentActivityIntentImpl();
    }

    private Intent getParentActivityIntentImpl() {
        Intent i;
        // Categories 0 to 4 each map to a list screen. Any other value, including -1, goes to
        // MainActivity.
        switch(postCategory){
            case 0:
                i = new Intent(this, NewsActivity.class);
                break;
            case 1:
                i = new Intent(this, ArticlesActivity.class);
                break;
            case 2:
                i = new Intent(this, ResearchesActivity.class);
                break;
            case 3:
                i = new Intent(this, FinishedProjectsActivity.class);
                break;
            case 4:
                i = new Intent(this, UpcomingProjectsActivity.class);
                break;
            default:
                i = new Intent(this, MainActivity.class);
        }

        return i;
    }
}
