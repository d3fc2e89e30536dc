/*
 * Binds posts to a RecyclerView as rows with a title, excerpt, share button and bookmark button,
 * followed by one load-more footer row. The caller's list is held by reference and changed in
 * place by addAllPosts and addPosts. On each bind, a row looks up its post in the local database
 * to set the bookmark flag and icon. In video mode, a tap on the bookmark flips the flag and icon
 * at once and writes the change on a background thread. Footer and row taps call back into the
 * host activity, whose class postsType names.
 */
package net.lordetec.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows the posts followed by one "load more" footer row. postsType picks the host activity: 0 is
 * ArticlesActivity, where a tap opens the post, and 1 is VideosDisplayActivity, where a tap plays
 * the video and the bookmark button stores or removes the row.
 */
public class PostsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private ArrayList<Post> posts = new ArrayList<>();
    private Context context;
    /**
     * Holds the footer holder from its most recent bind.
     */
    private PostsAdapter.FooterViewHolder footer;
    private int postsType;
    private Activity hostActivity;

    public PostsAdapter(Activity hostActivity,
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
        if (viewType == 1) {
            return new FooterViewHolder(inflater.inflate(R.layout.load_more, viewGroup, false));
        }
        // Any view type other than 1 becomes a post row.
        return new RowViewHolder(inflater.inflate(R.layout.post_row, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof RowViewHolder) {
            RowViewHolder holder = (RowViewHolder) viewHolder;
            Post currentPost = posts.get(position);
            holder.title.setText(currentPost.getTitle());
            holder.excerpt.setText(currentPost.getExcerpt());

            // The icon follows what is stored, as in ResearchesAdapter.
            PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
            // Opens a new database handler on every bind, on the UI thread, and overwrites the
            // post's flag with what is stored. A rebound row therefore always reflects the
            // database, even if its flag was changed before.
            currentPost.setIsBookmarked(db.doesPostExists(currentPost.getPostId()));
            holder.bookmark.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                    currentPost.getIsBookmarked() ? R.drawable.ic_action_important : R.drawable.ic_action_not_important,
                    null));
        } else if (viewHolder instanceof FooterViewHolder) {
            footer = (FooterViewHolder) viewHolder;
            // The footer button is hidden while the list is empty.
            footer.loadMoreButton.setVisibility(posts.size() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Posts plus the footer. For example, 10 posts give 11 items.
        return posts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the last post is the footer. With 10 posts, position 10
        // returns 1 and positions 0 to 9 return 0.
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
     * Returns the stored posts of one category, read on the calling thread.
     */
    ArrayList<Post> getBookmarks(int categoryId) {
        PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
        return db.getPosts(categoryId);
    }

    class FooterViewHolder extends RecyclerView.ViewHolder {
        private Button loadMoreButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            loadMoreButton = (Button) itemView;
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears the host's refresh flag before asking for more posts, so that load is
                    // not treated as a refresh.
                    if (postsType == 0) {
                        ((ArticlesActivity) hostActivity).isRefreshing = false;
                        ((ArticlesActivity) hostActivity).loadArticlesPosts();
                    } else if (postsType == 1) {
                        ((VideosDisplayActivity) hostActivity).isRefreshing = false;
                        ((VideosDisplayActivity) hostActivity).loadVideos();
                    }
                }
            });
        }
    }

    class RowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView title;
        TextView excerpt;
        ImageButton share;
        ImageButton bookmark;

        public RowViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.post_title);
            excerpt = view.findViewById(R.id.post_excerpt);
            share = view.findViewById(R.id.post_share);
            bookmark = view.findViewById(R.id.post_bookmark);
            Typeface gessTwoFont = Typeface.createFromAsset(inflater.getContext().getAssets(), "GE_SS_Two_Light.ttf");
            title.setTypeface(gessTwoFont);
            excerpt.setTypeface(gessTwoFont);
            view.setOnClickListener(this);
            // The text views get the same listener, so a tap on them acts like a tap on the row.
            title.setOnClickListener(this);
            excerpt.setOnClickListener(this);
            share.setOnClickListener(this);
            // For articles the bookmark icon only shows the stored state.
            if (postsType == 0) {
                bookmark.setClickable(false);
            } else {
                bookmark.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View view) {
            // Share and bookmark taps are told apart from row taps by comparing the clicked view
            // with the holder's buttons.
            final Post post = posts.get(getLayoutPosition());
            if (view == share) {
                if (postsType == 0) {
                    ((ArticlesActivity) hostActivity).shareIntent(post.getTitle(), post.getPermalink());
                } else if (postsType == 1) {
                    ((VideosDisplayActivity) hostActivity).shareIntent(post.getTitle(), post.getPermalink());
                }
            } else if (view == bookmark) {
                // remove holds the state before the tap: a bookmarked post gets removed, and any
                // other post gets added.
                final boolean remove = post.getIsBookmarked();
                post.setIsBookmarked(!remove);
                // The icon is swapped before the database write so the tap shows at once. The
                // thread below then does the write off the UI thread.
                bookmark.setImageDrawable(ResourcesCompat.getDrawable(view.getResources(),
                        remove ? R.drawable.ic_action_not_important : R.drawable.ic_action_important, null));
                new Thread() {
                    @Override
                    public void run() {
                        PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
                        if (remove) {
                            db.deletePost(post.getPostId());
                        } else if (!db.doesPostExists(post.getPostId())) {
                            // The new record's databaseId is the number of stored posts before the
                            // add. For example, 3 stored posts give a databaseId of 3.
                            post.setDatabaseId(db.getPostsCount());
                            db.addPost(post);
                        }
                    }
                }.start();
            } else if (postsType == 0) {
                ((ArticlesActivity) hostActivity).startPostActivity(post, false);
            } else if (postsType == 1) {
                ((VideosDisplayActivity) hostActivity).playVideo(post);
            }
        }
    }
}
