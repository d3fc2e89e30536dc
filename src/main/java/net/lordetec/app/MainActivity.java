/*
 * Shows a full-screen home grid of nine tile buttons plus four social icons, and routes each tap
 * to a screen, a dialog, a share chooser or a web link. onCreate first looks up each tile's
 * container, thumbnail and label. It then walks the three row layouts to make this activity the
 * click and touch listener of every view nested in them, and finally sets images, labels and a
 * shared font. onClick matches the tapped view by identity against the stored references, while
 * onTouch swaps the tile background between pressed and normal. onDestroy walks the view tree to
 * detach drawables and empty the containers.
 */
package net.lordetec.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Acts as the one click and touch handler for every tile view and social icon, so the listener
 * methods below must tell views apart by reference.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener{

    /**
     * The row layouts are the roots from which setListeners finds the tile views to wire up.
     */
    private LinearLayout firstRowLayout;

    private LinearLayout secondRowLayout, thirdRowLayout;
    private ImageView newsButtonThumbnail, articlesButtonThumbnail, researchesButtonThumbnail, executedProjectsButtonThumbnail
                        , upcomingProjectsButtonThumbnail, videosButtonThumbnail, audiosButtonThumbnail, aboutUsButtonThumbnail
                        , contactUsButtonThumbnail;

    private ImageView facebookButton, twitterButton, instagramButton, googlePlusButton;

    private TextView newsButtonText, articlesButtonText, researchesButtonText, executedProjectsButtonText
            , upcomingProjectsButtonText, videosButtonText, audiosButtonText, aboutUsButtonText
            , contactUsButtonText;

    private LinearLayout newsButtonLayout, articlesButtonLayout, researchesButtonLayout, executedProjectsButtonLayout
            , upcomingProjectsButtonLayout, videosButtonLayout, audiosButtonLayout, aboutUsButtonLayout
            , contactUsButtonLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        firstRowLayout = findViewById(R.id.first_row_layout);
        secondRowLayout = findViewById(R.id.second_row_layout);
        thirdRowLayout = findViewById(R.id.third_row_layout);

        // setUpButtons must run first: setListeners dereferences the social button fields, and
        // setDrawables and setTextAndFonts use the tile fields, so any of them would throw a
        // NullPointerException on unset fields.
        setUpButtons();
        setListeners(firstRowLayout);
        setListeners(secondRowLayout);
        setListeners(thirdRowLayout);

        setDrawables();

        setTextAndFonts();
    }



    /**
     * Every tile layout reuses the child ids button_thumbnail and button_text, so each child is
     * searched inside its own tile; an activity-wide lookup of those ids would return the same
     * first match for every tile.
     */
    private void setUpButtons(){
        newsButtonLayout = findViewById(R.id.news_button);
        newsButtonThumbnail = newsButtonLayout.findViewById(R.id.button_thumbnail);
        newsButtonText = newsButtonLayout.findViewById(R.id.button_text);

        articlesButtonLayout = findViewById(R.id.articles_button);
        articlesButtonThumbnail = articlesButtonLayout.findViewById(R.id.button_thumbnail);
        articlesButtonText = articlesButtonLayout.findViewById(R.id.button_text);

        researchesButtonLayout = findViewById(R.id.researches_button);
        researchesButtonThumbnail = researchesButtonLayout.findViewById(R.id.button_thumbnail);
        researchesButtonText = researchesButtonLayout.findViewById(R.id.button_text);

        executedProjectsButtonLayout = findViewById(R.id.executed_projects_button);
        executedProjectsButtonThumbnail = executedProjectsButtonLayout.findViewById(R.id.button_thumbnail);
        executedProjectsButtonText = executedProjectsButtonLayout.findViewById(R.id.button_text);

        upcomingProjectsButtonLayout = findViewById(R.id.upcoming_projects_button);
        upcomingProjectsButtonThumbnail = upcomingProjectsButtonLayout.findViewById(R.id.button_thumbnail);
        upcomingProjectsButtonText = upcomingProjectsButtonLayout.findViewById(R.id.button_text);

        videosButtonLayout = findViewById(R.id.videos_button);
        videosButtonThumbnail = videosButtonLayout.findViewById(R.id.button_thumbnail);
        videosButtonText = videosButtonLayout.findViewById(R.id.button_text);

        audiosButtonLayout = findViewById(R.id.audios_button);
        audiosButtonThumbnail = audiosButtonLayout.findViewById(R.id.button_thumbnail);
        audiosButtonText = audiosButtonLayout.findViewById(R.id.button_text);

        aboutUsButtonLayout = findViewById(R.id.about_us_button);
        aboutUsButtonThumbnail = aboutUsButtonLayout.findViewById(R.id.button_thumbnail);
        aboutUsButtonText = aboutUsButtonLayout.findViewById(R.id.button_text);

        contactUsButtonLayout = findViewById(R.id.contact_us_button);
        contactUsButtonThumbnail = contactUsButtonLayout.findViewById(R.id.button_thumbnail);
        contactUsButtonText = contactUsButtonLayout.findViewById(R.id.button_text);

        facebookButton = findViewById(R.id.facebook);
        twitterButton = findViewById(R.id.twitter);
        instagramButton = findViewById(R.id.instgram);
        googlePlusButton = findViewById(R.id.google_plus);
    }

    /**
     * Walks the tree depth-first from the last child to the first, giving each nested group and
     * each leaf this activity as click and touch listener; setting a listener replaces the old
     * one, so visiting a view twice is harmless.
     */
    private void setListeners(ViewGroup parent){
        for (int i = parent.getChildCount()-1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                setListeners((ViewGroup) child);

                child.setOnClickListener(this);
                child.setOnTouchListener(this);
            }else if(child != null){
                child.setOnClickListener(this);
                child.setOnTouchListener(this);
            }
        }

        // These run on every call, so the three calls from onCreate set the same click listener
        // three times; the social icons get no touch listener and so never show the pressed
        // background.
        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        instagramButton.setOnClickListener(this);
        googlePlusButton.setOnClickListener(this);
    }

    private void setDrawables(){
        setDrawable(articlesButtonThumbnail, R.drawable.articles);
        setDrawable(researchesButtonThumbnail, R.drawable.researches);
        setDrawable(executedProjectsButtonThumbnail, R.drawable.finished_projects);
        setDrawable(upcomingProjectsButtonThumbnail, R.drawable.upcoming_projects);
        setDrawable(videosButtonThumbnail, R.drawable.videos);
        setDrawable(audiosButtonThumbnail, R.drawable.audios);
        setDrawable(aboutUsButtonThumbnail, R.drawable.about_us);
        setDrawable(contactUsButtonThumbnail, R.drawable.contact_us);

    }

    /**
     * Passing a null theme loads the drawable resource without applying any theme, through the
     * compat helper that works across API levels.
     */
    private void setDrawable(ImageView imageView, int drawableId){
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), drawableId, null));
    }

    private void setTextAndFonts(){
        articlesButtonText.setText(R.string.articles);
        researchesButtonText.setText(R.string.researches_and_letters);
        executedProjectsButtonText.setText(R.string.executed_projects);
        upcomingProjectsButtonText.setText(R.string.upcoming_projects);
        videosButtonText.setText(R.string.videos);
        audiosButtonText.setText(R.string.audios);
        aboutUsButtonText.setText(R.string.about_us);
        contactUsButtonText.setText(R.string.contact_us);

        // The typeface is created once here and shared by all nine labels instead of being loaded
        // per label.
        Typeface droidArabicKufiFont = Typeface.createFromAsset(getAssets(), "DroidKufi-Regular.ttf");

        newsButtonText.setTypeface(droidArabicKufiFont);
        articlesButtonText.setTypeface(droidArabicKufiFont);
        researchesButtonText.setTypeface(droidArabicKufiFont);
        executedProjectsButtonText.setTypeface(droidArabicKufiFont);
        upcomingProjectsButtonText.setTypeface(droidArabicKufiFont);
        videosButtonText.setTypeface(droidArabicKufiFont);
        audiosButtonText.setTypeface(droidArabicKufiFont);
        aboutUsButtonText.setTypeface(droidArabicKufiFont);
        contactUsButtonText.setTypeface(droidArabicKufiFont);
    }


    /**
     * View.setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
     * setBackgroundDrawable; each call loads a fresh drawable from resources.
     */
    private void setButtonNormalDrawable(LinearLayout buttonLayout){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            buttonLayout.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.normal_button, null));
        } else {
            buttonLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.normal_button, null));
        }
    }


    /**
     * Mirrors setButtonNormalDrawable with the pressed drawable; onTouch switches between the two.
     */
    private void setPressedButtonDrawable(LinearLayout buttonLayout){
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            buttonLayout.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pressed_button, null));
        } else {
            buttonLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.pressed_button, null));
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Index 1 is the second item in menu order, so menu_main must declare at least two items
        // or getItem throws.
        MenuItem secondItem = menu.getItem(1);

        secondItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                shareIntent(getResources().getString(R.string.lordetec), getResources().getString(R.string.website_link));

                // Returning true consumes the click, so onOptionsItemSelected is not called for
                // this item.
                return true;
            }
        });

        return true;
    }

    /**
     * Wraps an ACTION_SEND plain-text intent in a chooser, so the user picks the receiving app
     * each time; the title goes in as the subject and the link as the body text.
     */
    void shareIntent(String title, String link){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);

        startActivity(Intent.createChooser(sendIntent, "Share"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy so the whole tree under the root is released in one recursive
        // pass; System.gc only requests a collection, it does not force one.
        unbindDrawables(findViewById(R.id.main_activity_root));
        System.gc();
    }

    /**
     * Clears each background's callback so the drawable no longer refers back to its view, and
     * clears ImageView bitmaps.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            imageView.setImageBitmap(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;
            // Children are visited before removeAllViews runs, because removing them first would
            // leave nothing for the loop to reach.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawables(viewGroup.getChildAt(i));
            }
            // AdapterView throws UnsupportedOperationException from removeAllViews, so those
            // groups are only walked, never emptied.
            if(!(view instanceof AdapterView)){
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
     * A tile's container, thumbnail and label all map to the same action; for example a tap on
     * videosButtonText builds an intent for VideosCategoriesActivity. The about and contact tiles
     * act directly and leave intent null, as does any view that matches nothing, so nothing is
     * started for them.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        if(view == newsButtonLayout || view == newsButtonThumbnail || view == newsButtonText){
            intent = new Intent(this, NewsActivity.class);
        }else if(view == articlesButtonLayout || view == articlesButtonThumbnail || view == articlesButtonText){
            intent = new Intent(this, ArticlesActivity.class);
        }else if(view == researchesButtonLayout || view == researchesButtonThumbnail || view == researchesButtonText){
            intent = new Intent(this, ResearchesActivity.class);
        }else if(view == executedProjectsButtonLayout || view == executedProjectsButtonThumbnail || view == executedProjectsButtonText){
            intent = new Intent(this, FinishedProjectsActivity.class);
        }else if(view == upcomingProjectsButtonLayout || view == upcomingProjectsButtonThumbnail || view == upcomingProjectsButtonText){
            intent = new Intent(this, UpcomingProjectsActivity.class);
        }else if(view == videosButtonLayout || view == videosButtonThumbnail || view == videosButtonText){
            intent = new Intent(this, VideosCategoriesActivity.class);
        }else if(view == audiosButtonLayout || view == audiosButtonThumbnail || view == audiosButtonText){
            intent = new Intent(this, AudiosCategoriesActivity.class);
        }else if(view == aboutUsButtonLayout || view == aboutUsButtonThumbnail || view == aboutUsButtonText){
            showAboutDialog();
        }else if(view == contactUsButtonLayout || view == contactUsButtonThumbnail || view == contactUsButtonText){
            // The contact screen reuses the post viewer and passes true for isPage.
            startPostActivity("http://www.site.example/?page_id=4", getResources().getString(R.string.contact_us_title), true);
        }else if(view == facebookButton){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/ExamplePage"));
        }else if(view == twitterButton){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/ExamplePage"));
        }else if(view == instagramButton){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.instagram.com/ExamplePage"));
        }else if(view == googlePlusButton){
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://plus.google.com/000000000000000000000/posts"));
        }

        if(intent != null)
            startActivity(intent);
    }

    private void showAboutDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled by back or an outside tap, so only the OK button closes
        // it; AlertDialog dismisses itself on a button click, so the listener needs no body.
        builder.setMessage(getResources().getString(R.string.about))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        builder.setTitle(getResources().getString(R.string.about_us_title));
        AlertDialog alert = builder.create();

        alert.show();
    }


    /**
     * Hands the title to PostDisplayActivity twice: once as the "TITLE" extra and once inside a
     * Post built from the title and url, parcelled under "POST_OBJECT", with "IS_PAGE" beside
     * them; the receiver must read these same keys.
     */
    void startPostActivity(String url, String title, boolean isPage){
        Intent intent = new Intent(this, PostDisplayActivity.class);
        intent.putExtra("TITLE", title);
        Post post = new Post(-1, -1, title, "", "", url, "", "", "", -1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("POST_OBJECT", post);
        intent.putExtras(bundle);
        intent.putExtra("IS_PAGE", isPage);

        startActivity(intent);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(motionEvent.getAction() == MotionEvent.ACTION_UP){
            if(view instanceof LinearLayout){
                setButtonNormalDrawable((LinearLayout)view);
            }else if(view instanceof ImageView || view instanceof TextView){
                setButtonNormalDrawable((LinearLayout)view.getParent());
            }
        }else if(motionEvent.getAction() == MotionEvent.ACTION_DOWN){
            if(view instanceof LinearLayout){
                setPressedButtonDrawable((LinearLayout)view);
            }else if(view instanceof ImageView || view instanceof TextView){
                setPressedButtonDrawable((LinearLayout)view.getParent());
            }
        }

        return false;
    }
}
