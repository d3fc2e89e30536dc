/*
 * Shows a paged list of audio posts for the category named in the launching intent, fetched from a
 * server, and plays a chosen post in a dialog with a seek bar. Creating the options menu starts
 * the first load. loadAudios checks connectivity on a background thread, then runs FetchAudios on
 * the UI thread, which parses the JSON reply and either replaces or extends the adapter's list.
 * The refresh item's spinning icon is added by startAnimation and removed by stopAnimation, and
 * isFetching is the flag the two share. playAudio owns a MediaPlayer and a Handler that posts a
 * one-second progress tick; dismiss, cancel, home, back and destroy each remove the tick and
 * release the player.
 */
package net.lordetec.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AudiosDisplayActivity extends AppCompatActivity {
    private RecyclerView audiosRecyclerView;
    private RecyclerView.LayoutManager audiosLayoutManager;
    private ResearchesAdapter audiosAdapter;
    /**
     * The list handed to the adapter at setup; its size sets the start and end offsets that
     * loadAudios asks for.
     */
    private ArrayList<Post> audios;
    /**
     * Copy of audios taken when bookmarks are shown, given back to the adapter when they are
     * hidden again.
     */
    private ArrayList<Post> tempPosts;
    private ArrayList<Post> bookmarksPosts;
    /**
     * True while the spinning view is installed on the refresh item; it keeps startAnimation from
     * installing a second one and stopAnimation from clearing one that is not there.
     */
    private boolean isFetching = false;
    private Menu mainMenu;
    /**
     * Set by the refresh action so loadAudios asks from 0; FetchAudios clears it when a result for
     * start 0 arrives.
     */
    boolean isRefreshing = false;
    private MediaPlayer player;
    private Handler handler;
    private Runnable updateRunnable;
    private boolean isPlayingAudio = false;
    private String audiosCategory;
    private boolean isBookmarksLoaded = false;
    private boolean foundFile = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audiosCategory = getIntent().getStringExtra("CATEGORY_NAME");
        setContentView(R.layout.activity_medias);
        setupAudiosRecyclerView();
        setActionbarTitleFont();
    }

    /**
     * Changes the title font.
     */
    private void setActionbarTitleFont() {
        ActionBar actionBar = getSupportActionBar();
        SpannableString s = new SpannableString(actionBar.getTitle());
        s.setSpan(new TypefaceSpan(this, "GE_SS_Two_Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }

    /**
     * Sets the audiosRecyclerView, layout manager and adapter.
     */
    private void setupAudiosRecyclerView() {
        audiosRecyclerView = findViewById(R.id.media_recycler_view);
        audiosRecyclerView.setHasFixedSize(true);
        audiosLayoutManager = new LinearLayoutManager(this);
        audiosRecyclerView.setLayoutManager(audiosLayoutManager);
        audiosRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps a list that already exists and creates one only when none does.
        audios = (audios != null) ? audios : new ArrayList<Post>();
        tempPosts = new ArrayList<Post>();
        bookmarksPosts = new ArrayList<Post>();
        audiosAdapter = new ResearchesAdapter(this, audios, this, getMenuInflater(), 1);
        audiosRecyclerView.setAdapter(audiosAdapter);
    }


    /**
     * Runs on a new thread because isNetworkAvailable blocks while a ping process finishes; the
     * AsyncTask is then created and executed through runOnUiThread.
     */
    void loadAudios() {
        new Thread() {
            @Override
            public void run() {
                if (isNetworkAvailable()) {
                    try {
                        // Encrypt the key before sending it to the server.
                        final String operationKey = URLEncoder.encode(Utilities.encryptData("audios"), "UTF-8");
                        // First load with an empty list asks 0 to 10, and a load more after 20
                        // posts asks 20 to 30. A refresh with 20 posts asks 0 to 20, so it covers
                        // everything already shown; a refresh with an empty list asks 0 to 10.
                        int start = isRefreshing ? 0 : audios.size();
                        int end = isRefreshing && audios.size() != 0 ? audios.size() : start + 10;
                        // Order is index, key, start, end, and FetchAudios.doInBackground reads
                        // the elements at these same positions.
                        final String[] data = new String[]{"8", operationKey, Integer.toString(start), Integer.toString(end)};
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FetchAudios task = new FetchAudios();
                                task.execute(data);
                            }
                        });
                    } catch (UnsupportedEncodingException ignored) {
                    }
                } else {
                    // A ping that ran but exited non-zero returns from isNetworkAvailable without
                    // stopping the spinner, so it is stopped here.
                    stopAnimation();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AudiosDisplayActivity.this);
                            builder.setMessage(R.string.conn_error)
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        // No action is needed: pressing the button only closes the
                                        // dialog.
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
     * isFetching is read on the calling thread but set inside the posted runnable. mainMenu must
     * already be set, so this can only run after onCreateOptionsMenu.
     */
    private void startAnimation() {
        if (!isFetching) {
            //Action Refresh Loader
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView iv = (ImageView) getLayoutInflater().inflate(R.layout.refresh_image, null);
                    Animation rotation = AnimationUtils.loadAnimation(AudiosDisplayActivity.this, R.anim.refresh_animation);
                    // Spins until stopAnimation clears the view's animation.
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
        //Action Refresh Loader
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MenuItem m = mainMenu.findItem(R.id.action_refresh);
                // Makes a second call, or a call with no spinner installed, do nothing.
                if (MenuItemCompat.getActionView(m) != null && isFetching) {
                    MenuItemCompat.getActionView(m).clearAnimation();
                    MenuItemCompat.setActionView(m, null);
                    isFetching = false;
                }
            }
        });
    }

    /**
     * Each call builds a new MediaPlayer and dialog. The seek bar works in milliseconds, so its
     * max, its progress and getCurrentPosition all use one unit.
     */
    void playAudio(Post audioPost) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        final View audioPlayerView = LayoutInflater.from(this).inflate(R.layout.audio_player, null);
        final TextView audioTitle = audioPlayerView.findViewById(R.id.audio_title);
        final SeekBar seekBar = audioPlayerView.findViewById(R.id.seek_bar);
        final ImageButton audioButton = audioPlayerView.findViewById(R.id.audio_button);
        final TextView counter = audioPlayerView.findViewById(R.id.counter);

        player = new MediaPlayer();
        // Reset on each call. Only a data source that opened without IOException is prepared and
        // gets a dialog and progress ticks.
        foundFile = true;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            player.setDataSource(this, Uri.parse(audioPost.getPermalink()));
        } catch (IOException e) {
            foundFile = false;
            Toast.makeText(this, getResources().getString(R.string.audio_file_error), Toast.LENGTH_LONG).show();
        }
        // Preparation is asynchronous: the duration is known and playback starts only once this
        // listener fires.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                seekBar.setMax(player.getDuration());
                player.start();
            }
        });
        if (foundFile) player.prepareAsync();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                counter.setText(getTimePhrase(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the ticks while the thumb is dragged, so a tick cannot move it back under
                // the finger.
                if (handler != null) handler.removeCallbacksAndMessages(null);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to where the thumb was let go, then restarts the one-second tick.
                player.seekTo(seekBar.getProgress());
                handler.postDelayed(updateRunnable, 1000);
            }
        });
        audioTitle.setText(audioPost.getTitle());
        alertBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Both dismiss and cancel stop the tick before releasing, so no tick runs against
                // a released player.
                if (handler != null) handler.removeCallbacksAndMessages(null);
                if (player != null) player.release();
            }
        });
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (handler != null) handler.removeCallbacksAndMessages(null);
                if (player != null) player.release();
            }
        });
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Toggle between play and pause.
                if (player.isPlaying()) {
                    audioButton.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.ic_action_play, null));
                    player.pause();
                } else {
                    audioButton.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(), R.drawable.ic_action_pause, null));
                    player.start();
                }
            }
        });
        // The dialog and the tick exist only when the data source opened; otherwise only the error
        // toast is shown.
        if (foundFile) {
            alertBuilder.setView(audioPlayerView);
            AlertDialog alert = alertBuilder.create();
            alert.show();
            handler = new Handler();
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (player.isPlaying()) {
                        seekBar.setProgress(player.getCurrentPosition());
                        counter.setText(getTimePhrase(player.getCurrentPosition()));
                    }
                    // Reposts itself even while paused, so it keeps running until
                    // removeCallbacksAndMessages is called on the handler.
                    handler.postDelayed(this, 1000);
                }
            };
            handler.postDelayed(updateRunnable, 1000);
        }
    }

    /**
     * For 3,725,000 ms: 3725 s mod 60 gives 5 seconds, 62 minutes mod 60 gives 2, and 1 hour, so
     * the result is "1:02:05". Hours wrap at 24.
     */
    private String getTimePhrase(long milliseconds) {
        long second = (milliseconds / 1000) % 60;
        long minute = (milliseconds / (1000 * 60)) % 60;
        long hour = (milliseconds / (1000 * 60 * 60)) % 24;
        return String.format("%d:%02d:%02d", hour, minute, second);
    }

    /**
     * Runs the command from the "ping.command" system property, or the default single ping, and
     * blocks in waitFor, so it must not run on the UI thread. Exit value 0 means available. An
     * IOException or interrupt falls through to stopping the spinner and returning false.
     */
    private boolean isNetworkAvailable() {
        startAnimation(); // Start loading animation
        Runtime runtime = Runtime.getRuntime();
        boolean result = false;
        try {
            Process pingProcess = runtime.exec(System.getProperty("ping.command", "/system/bin/ping -c 1 8.8.8.8"));
            int exitValue = pingProcess.waitFor();
            pingProcess.destroy();
            result = exitValue == 0;
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        stopAnimation();// Stop loading animation
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Stored before loading because startAnimation and stopAnimation look up the refresh item
        // in this menu.
        mainMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The first load starts here, once the refresh item exists for the spinner.
        loadAudios();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_refresh:
                // Makes loadAudios re-request from 0 everything already shown.
                isRefreshing = true;
                loadAudios();
                break;
            case R.id.action_bookmarks:
                loadOrUnloadBookmarks();
                break;
            case android.R.id.home:
                // Tears down playback before finishing, the same as back and destroy do.
                if (handler != null) handler.removeCallbacksAndMessages(null);
                if (player != null) player.release();
                finish();
                break;
            case R.id.action_share:
                shareIntent(getResources().getString(R.string.lordetec),
                        getResources().getString(R.string.website_link));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen destroyed with the player open, as on rotation, stops its ticks and playback
        // too.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        // Walks the view tree from the layout root once the screen is destroyed.
        unbindDrawables(findViewById(R.id.medias_root));
        System.gc();
    }

    /**
     * Recursively detaches background drawable callbacks and clears ImageView bitmaps. It removes
     * the children of each group except AdapterView, whose removeAllViews throws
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
        // Runs after super.onBackPressed, so the player is released as the screen closes.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        finish();
    }

    /**
     * Toggles between the fetched list and the bookmarked posts. The icon shows which list is
     * shown.
     */
    private void loadOrUnloadBookmarks() {
        MenuItem item = mainMenu.findItem(R.id.action_bookmarks);
        if (isBookmarksLoaded) {
            isBookmarksLoaded = false;
            audiosAdapter.addAllPosts(tempPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_not_important, null));
        } else {
            isBookmarksLoaded = true;
            bookmarksPosts = audiosAdapter.getBookmarks(8);
            // Copied before the adapter is given the bookmarks, so the list saved for restoring is
            // the one shown before the switch.
            tempPosts = new ArrayList<Post>(audios);
            audiosAdapter.addAllPosts(bookmarksPosts);
            item.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_important, null));
        }

    }

    /**
     * Sends the title as subject and the link as plain text through the system chooser.
     */
    void shareIntent(String title, String link) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }


    /**
     * doInBackground builds the query and fetches the reply off the UI thread. onPostExecute
     * parses it on the UI thread and updates the adapter.
     */
    class FetchAudios extends AsyncTask<String, Void, String> {
        private int index;
        // The first post asked for: a refresh always asks from 0.
        private int start;

        @Override
        protected String doInBackground(String... operation) {
            index = Integer.parseInt(operation[0]);
            start = Integer.parseInt(operation[2]);
            int end = Integer.parseInt(operation[3]);
            String category = "";
            try {
                // If encoding fails, the category part stays empty and the query is sent without
                // it.
                category = "&category=" + URLEncoder.encode(audiosCategory, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {}
            // For example, a load more after 20 posts gives "&start=20&end=30&category=" followed
            // by the encoded category.
            String other = "&start=" + start + "&end=" + end + category;
            return Utilities.getData(operation[1], other);
        }

        @Override
        protected void onPostExecute(String data) {
            Gson gson = new Gson();
            Type postArrayListType = new TypeToken<ArrayList<Post>>() {
            }.getType();
            try {
                // Gson returns null for null or empty input, which is replaced by an empty list
                // below. Malformed JSON throws, is caught, and leaves the adapter unchanged.
                ArrayList<Post> list = gson.fromJson(data, postArrayListType);
                // A request from 0, whether the first load or a refresh, replaces the shown posts;
                // any other start appends the page.
                if (start == 0) {
                    audiosAdapter.addAllPosts(list == null ? new ArrayList<Post>() : list);
                } else {
                    audiosAdapter.addPosts(list == null ? new ArrayList<Post>() : list);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only a refresh's own result clears the flag, not a load more that lands during it.
            if (start == 0) isRefreshing = false;
            // Runs whether or not parsing succeeded, so the spinner always stops when a fetch
            // finishes.
            stopAnimation();
        }
    }
}
