/*
 * Shows the audio categories in a list, fetched from the server in a single request. Creating the
 * options menu hides the bookmarks item and starts the load, after storing mainMenu for the
 * spinner code. loadCategories pings on a worker thread, then runs FetchCategories on the UI
 * thread. FetchCategories replaces the adapter's categories and stops the spinning refresh icon.
 * Refresh repeats the same request, and every result replaces the list instead of appending.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
 * Lists the audio categories through MediaCategoriesAdapter in mode 1. A tapped category opens
 * AudiosDisplayActivity with its name.
 */
public class AudiosCategoriesActivity extends AppCompatActivity {
    /**
     * Lets showDialog skip the dialog once the activity is gone or finishing.
     */
    private WeakReference<AudiosCategoriesActivity> audiosCategoriesActivityWeakRef;
    private RecyclerView categoriesRecyclerView;
    private MediaCategoriesAdapter categoriesAdapter;
    /**
     * The list handed to the adapter, which fills it from each fetch.
     */
    private ArrayList<MediaCategory> categories;
    private Menu mainMenu;
    /**
     * True while the rotating refresh view is shown. It is set and cleared on the UI thread.
     */
    private boolean isFetching;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audiosCategoriesActivityWeakRef = new WeakReference<>(this);
        setContentView(R.layout.activity_medias);

        categoriesRecyclerView = findViewById(R.id.media_recycler_view);
        categoriesRecyclerView.setHasFixedSize(true);
        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        categoriesRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categories = new ArrayList<>();
        // The category-type constant selects how the adapter treats these categories, and taps
        // open the audio screen.
        categoriesAdapter = new MediaCategoriesAdapter(this, categories, this, getMenuInflater(), MediaCategory.AUDIO_CATEGORY);
        categoriesRecyclerView.setAdapter(categoriesAdapter);

        ActionBar actionBar = getSupportActionBar();
        SpannableString s = new SpannableString(actionBar.getTitle());
        // The custom typeface spans the whole action bar title.
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    void loadCategories() {
        // A worker thread is needed because the ping blocks until its process exits.
        new Thread() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    try {
                        // The encrypted operation is URL-encoded for the query string. The range
                        // is fixed at 0 to 10, so every refresh asks for the same window.
                        final String[] data = {"7", URLEncoder.encode(Utilities.encryptData("audio_categories"), "UTF-8"), "0", "10"};
                        // The AsyncTask is executed from the UI thread, as its API expects.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new FetchCategories().execute(data);
                            }
                        });
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else {
                    // With no connection, the spinner is stopped and an error dialog is posted.
                    stopAnimation();
                    showDialog(getResources().getString(R.string.conn_error));
                }
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // mainMenu must be set before loadCategories, because the spinner methods look up the
        // refresh item through it.
        mainMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // This screen has no bookmarks, so that item of the shared menu is hidden.
        menu.findItem(R.id.action_bookmarks).setVisible(false);
        loadCategories();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share:
                shareIntent(getResources().getString(R.string.lordetec), getResources().getString(R.string.website_link));
                break;
            case R.id.action_refresh:
                // No refresh flag is needed here, because FetchCategories always replaces the
                // list.
                loadCategories();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    void startAudiosActivity() {
        Intent intent = new Intent(this, AudiosDisplayActivity.class);
        // The adapter must have a selected category when this runs; its name travels as
        // CATEGORY_NAME.
        intent.putExtra("CATEGORY_NAME", categoriesAdapter.getSelectedCategory().getCategoryName());
        startActivity(intent);
    }

    /**
     * Shows the spinner, runs one ping (overridable by the ping.command property) and treats exit
     * code 0 as reachable. A true or false result returns without stopping the spinner, leaving
     * that to FetchCategories or the caller's else branch. Only an exception falls through to
     * stopAnimation.
     */
    private boolean isNetworkAvailable() {
        startAnimation();
        boolean status = false;
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            status = ipProcess.waitFor() == 0;
            ipProcess.destroy();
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
        // A dialog cannot be shown on a finishing activity's window, so the call is dropped.
        if (audiosCategoriesActivityWeakRef.get() == null || audiosCategoriesActivityWeakRef.get().isFinishing())
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AudiosCategoriesActivity.this);
                // The dialog is not cancelable, so only the OK button, which just dismisses it,
                // closes it.
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.setTitle(getResources().getString(R.string.error));
                builder.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_error, null));
                builder.create().show();
            }
        });
    }

    private void startAnimation() {
        // Avoids stacking a second spinner while one is already showing.
        if (isFetching) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The refresh item's action view becomes an image that rotates without end until
                // stopAnimation removes it.
                ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_image, null);
                Animation rotation = AnimationUtils.loadAnimation(AudiosCategoriesActivity.this, R.anim.refresh_animation);
                rotation.setRepeatCount(Animation.INFINITE);
                iv.startAnimation(rotation);
                MenuItemCompat.setActionView(mainMenu.findItem(R.id.action_refresh), iv);
                isFetching = true;
            }
        });
    }

    private void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // Acts only while a spinner is shown, so repeated calls are harmless.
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

    /**
     * Fetches the categories and puts them in place of the shown ones.
     */
    class FetchCategories extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... operation) {
            // Sends the operation at index 1 with the range from indexes 2 and 3, for example
            // "&start=0&end=10".
            return Utilities.getData(operation[1], "&start=" + operation[2] + "&end=" + operation[3]);
        }

        @Override
        protected void onPostExecute(String response) {
            // The TypeToken keeps the element type that Gson needs for the list.
            Type categoryArrayListType = new TypeToken<ArrayList<MediaCategory>>() {
            }.getType();
            try {
                ArrayList<MediaCategory> list = new Gson().fromJson(response, categoryArrayListType);
                // A null parse result becomes an empty list, so the shown categories are cleared
                // rather than kept.
                categoriesAdapter.addAllCategories((list == null) ? new ArrayList<MediaCategory>() : list);
            } catch (Exception ex) {
                // A parse error is only printed, and the previous categories stay shown.
                ex.printStackTrace();
            }
            // Runs on both paths, so the spinner stops whenever a response arrives.
            stopAnimation();
        }
    }
}
