/*
 * Binds a list of posts to a RecyclerView as title-and-excerpt rows, plus one extra row at the end
 * that holds a load-more button. The constructor keeps the caller's list by reference, so
 * addAllPosts and addPosts change that same ArrayList and then tell the view to rebind. Taps go
 * back to the host activity: the footer button asks it to fetch more posts, and a row tap asks it
 * to open that post. The footer holder is kept from its last bind so that disableOrEnableButton
 * can reach the button later.
 */
package net.lordetec.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the posts followed by one "load more" footer row. postsType picks the host activity: 0 is
 * NewsActivity, 1 FinishedProjectsActivity and 2 UpcomingProjectsActivity.
 */
public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<Post> posts = new ArrayList<>();
    private Context context;
    /**
     * Set each time the footer row is bound. It stays null until the first footer bind, which is
     * why disableOrEnableButton checks it.
     */
    private NewsAdapter.FooterViewHolder footer;
    /**
     * Must name the class of hostActivity, because the click handlers cast hostActivity according
     * to this value. Any value other than 0, 1 or 2 makes taps do nothing.
     */
    private int postsType;
    private Activity hostActivity;

    public NewsAdapter(Activity hostActivity,
                       ArrayList<Post> posts,
                       Context context,
                       MenuInflater menuInflater,
                       int postsType) {
        this.hostActivity = hostActivity;
        this.posts = posts;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.postsType = postsType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Type 1 is the footer, which getItemViewType returns for the position just past the last
        // post. Every other type gets a post row.
        if (viewType == 1) {
            return new FooterViewHolder(inflater.inflate(R.layout.load_more, viewGroup, false));
        }
        return new RowViewHolder(inflater.inflate(R.layout.news_row, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof RowViewHolder) {
            RowViewHolder holder = (RowViewHolder) viewHolder;
            Post currentPost = posts.get(position);
            holder.title.setText(currentPost.getTitle());
            holder.excerpt.setText(currentPost.getExcerpt());
        } else if (viewHolder instanceof FooterViewHolder) {
            footer = (FooterViewHolder) viewHolder;
            // With no posts the load-more button is hidden, so an empty list shows no rows at all.
            // It becomes visible again on the first rebind after posts arrive.
            footer.loadMoreButton.setVisibility(posts.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One row per post plus the footer. For example, 10 posts give 11 items, with the footer
        // at position 10.
        return posts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == posts.size() ? 1 : 0;
    }

    /**
     * Replaces the list. The argument must be a different list from the one the adapter holds.
     */
    public void addAllPosts(ArrayList<Post> posts) {
        this.posts.clear();
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }

    public void addPosts(ArrayList<Post> posts) {
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }

    /**
     * Reads the stored posts of the given category through a new database handler, on the calling
     * thread. Nothing changes on screen until the caller passes the result to addAllPosts.
     */
    ArrayList<Post> getBookmarks(int categoryId) {
        PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
        return db.getPosts(categoryId);
    }

    void disableOrEnableButton(boolean value) {
        if (footer != null) {
            footer.loadMoreButton.setEnabled(value);
        }
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        private Button loadMoreButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            // The root of the inflated load_more layout is itself used as the button, so that root
            // must be a Button.
            loadMoreButton = (Button) itemView;
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the host's isRefreshing before loading keeps the load that follows
                    // from being handled as a refresh.
                    if (postsType == 0) {
                        ((NewsActivity) hostActivity).isRefreshing = false;
                        ((NewsActivity) hostActivity).loadNewsPosts();
                    } else if (postsType == 1) {
                        ((FinishedProjectsActivity) hostActivity).isRefreshing = false;
                        ((FinishedProjectsActivity) hostActivity).loadExecutedProjectsPosts();
                    } else if (postsType == 2) {
                        ((UpcomingProjectsActivity) hostActivity).isRefreshing = false;
                        ((UpcomingProjectsActivity) hostActivity).loadUpcomingProjectsPosts();
                    }
                }
            });
        }
    }

    class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView excerpt;

        public RowViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.news_title);
            excerpt = view.findViewById(R.id.news_excerpt);
            // Each new row holder loads the font from assets once. Recycled holders keep the font
            // they have, so rebinding does not load it again.
            Typeface gessTwoFont = Typeface.createFromAsset(inflater.getContext().getAssets(), "GE_SS_Two_Light.ttf");
            title.setTypeface(gessTwoFont);
            excerpt.setTypeface(gessTwoFont);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getLayoutPosition can index posts directly because row holders only occupy positions
            // before the footer.
            Post post = posts.get(getLayoutPosition());
            if (postsType == 0) {
                ((NewsActivity) hostActivity).startPostActivity(post, false);
            } else if (postsType == 1) {
                ((FinishedProjectsActivity) hostActivity).startPostActivity(post, false);
            } else if (postsType == 2) {
                ((UpcomingProjectsActivity) hostActivity).startPostActivity(post, false);
            }
        }
    }
}
