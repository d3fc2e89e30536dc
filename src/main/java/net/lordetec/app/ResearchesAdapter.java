/*
 * Feeds a RecyclerView with one row per Post followed by a single load-more footer button, which
 * always takes the last position. Each row shows the post's title and excerpt in a font loaded
 * from assets. Its bookmark icon is set by asking PostDatabaseHandler whether the post id is
 * stored. Row clicks and the footer button call back into the host activity, which must be a
 * ResearchesActivity when postsType is 0 or an AudiosDisplayActivity when it is 1; for other
 * values those branches do nothing. Bookmark writes run on their own threads, and the host toggles
 * the footer through disableOrEnableButton.
 */
package net.lordetec.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ResearchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private LayoutInflater inflater;
	private ArrayList<Post> posts = new ArrayList<>();
	private Context context;
    /**
     * Shared with the inner holders: bind, onTouch and onClick all overwrite it, and onClick reads
     * it straight back as the index into posts.
     */
    private int position;
    /**
     * Set only when the footer is bound, so it stays null until the footer has been shown once and
     * then points to the most recently bound one.
     */
    private ResearchesAdapter.FooterViewHolder footer;
	private MenuInflater menuInflater;
    /**
     * 0 routes callbacks to ResearchesActivity and makes the bookmark icon display-only; 1 routes
     * them to AudiosDisplayActivity.
     */
    private int postsType;
    private Activity hostActivity;

	public ResearchesAdapter(Activity hostActivity,
                             ArrayList<Post> posts,
                             Context context,
                             MenuInflater menuInflater,
                             int postsType) {
        this.hostActivity = hostActivity;
		// Plain assignment, so the adapter works on the caller's list object and addPosts and
		// addAllPosts change that same object.
		this.posts = posts;
		this.context = context;
		this.menuInflater = menuInflater;
		inflater = LayoutInflater.from(context);
        this.postsType = postsType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder;
		switch (viewType) {
			// Handles view type 0 and any value other than 1, so every non-footer position gets a
			// row.
			default:
				View v = inflater.inflate(R.layout.researches_row,
						viewGroup, false);
				holder = new RowViewHolder(v, this);
				break;

			case 1:
				v = inflater.inflate(R.layout.load_more, viewGroup, false);
				holder = new FooterViewHolder(v);
                ((ResearchesAdapter.FooterViewHolder) holder).loadMoreButton
                        .setVisibility(posts.size() == 0 ? View.GONE : View.VISIBLE);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (viewHolder instanceof RowViewHolder) {
			RowViewHolder holder = (RowViewHolder) viewHolder;
            this.position = position;
            Post currentPost = posts.get(position);
			holder.title.setText(currentPost.getTitle());
			holder.description.setText(currentPost.getExcerpt());

            // A new handler is opened on every bind; the lookup result overwrites the post's flag
            // so the flag read later by onClick agrees with the database.
            PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
            if (db.doesPostExists(currentPost.getPostId())) {
                currentPost.setIsBookmarked(true);
                holder.bookmark.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_action_important,
                        null));
            } else {
                currentPost.setIsBookmarked(false);
                holder.bookmark.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(),
                        R.drawable.ic_action_not_important,
                        null));
            }
		} else if (viewHolder instanceof FooterViewHolder) {
			footer = (FooterViewHolder) viewHolder;
            // Rechecked on each bind because the list may have gone from empty to non-empty since
            // this holder was created.
            footer.loadMoreButton.setVisibility(posts.size() == 0 ?
                    View.GONE : View.VISIBLE);
        }
	}

	@Override
	public int getItemCount() {
        // Both branches come to posts.size() + 1; for example 0 posts gives 1 item (footer only)
        // and 10 posts gives 11.
        return posts.size() == 0 ? 1 : posts.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
        // With 10 posts, position 10 is the footer (type 1) and positions 0 to 9 are rows (type
        // 0).
        return position == posts.size() ? 1 : 0;
	}

	/**
	 * Empties and refills the adapter's own list object in place rather than swapping in the given
	 * one.
	 */
	public void addAllPosts(ArrayList<Post> posts) {
        this.posts.clear();
        notifyDataSetChanged();
        this.posts.addAll(posts);
        notifyDataSetChanged();
	}

	/**
	 * Appends in order after the current posts; duplicates are not checked.
	 */
	public void addPosts(ArrayList<Post> posts) {
		for (Post post : posts) {
			this.posts.add(post);
		}
		notifyDataSetChanged();
	}

    /**
     * Reads the stored bookmarks for the given category id on the calling thread.
     */
    ArrayList<Post> getBookmarks(int categoryId) {
        PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
        return db.getPosts(categoryId);
    }

	class FooterViewHolder extends RecyclerView.ViewHolder {
        private Button loadMoreButton;

        public FooterViewHolder(View itemView) {
            super(itemView);
            // The root of load_more must itself be a Button, or this cast throws.
            loadMoreButton = (Button) itemView;
            loadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The host's isRefreshing is cleared first, so its next load is treated as
                    // loading more rather than a refresh.
                    if (postsType == 0) {
                        ((ResearchesActivity)hostActivity).isRefreshing = false;
                        ((ResearchesActivity)hostActivity).loadResearchesPosts();
                    } else if (postsType == 1) {
                        ((AudiosDisplayActivity)hostActivity).isRefreshing = false;
                        ((AudiosDisplayActivity)hostActivity).loadAudios();
                    }
                }
            });
        }
    }

	/**
	 * One instance listens to the row, title, description, share, download and, for postsType
	 * other than 0, bookmark, and branches on the clicked view's id.
	 */
	class RowViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
                       View.OnCreateContextMenuListener,
                       View.OnTouchListener {
		TextView title;
		TextView description;
        ImageButton share;
        ImageButton download;
        ImageButton bookmark;
        private View view;
        private ResearchesAdapter adapter;

		public RowViewHolder(View view, ResearchesAdapter adapter) {
			super(view);
			this.view = view;
			view.setOnCreateContextMenuListener(this);
			view.setOnClickListener(this);
            view.setOnTouchListener(this);

			this.adapter = adapter;
			title = view
					.findViewById(R.id.research_title);
			description = view
					.findViewById(R.id.research_description);
            share = view.findViewById(R.id.research_share);
            bookmark = view.findViewById(R.id.research_bookmark);
            download = view.findViewById(R.id.research_download);

			// A fresh Typeface is created from the asset for every holder.
			Typeface gessTwoFont = Typeface.createFromAsset(inflater
					.getContext().getAssets(), "GE_SS_Two_Light.ttf");

			title.setTypeface(gessTwoFont);
			description.setTypeface(gessTwoFont);

            title.setOnClickListener(this);
            description.setOnClickListener(this);
            share.setOnClickListener(this);
            download.setOnClickListener(this);
            // For postsType 0 the bookmark only shows the state found at bind time.
            if (postsType == 0) {
                bookmark.setClickable(false);
            } else {
                bookmark.setOnClickListener(this);
            }
		}

        @Override
		public void onCreateContextMenu(ContextMenu contextMenu,
										View view,
										ContextMenu.ContextMenuInfo contextMenuInfo) {
        }

		@Override
		public void onClick(View view) {
            // getLayoutPosition gives the row's current place in the layout, which is then written
            // into the adapter's shared position field.
            position = this.getLayoutPosition();
			switch (view.getId()) {
                case R.id.research_title:
                case R.id.research_description:
                    if (postsType == 0) {
                        ((ResearchesActivity)hostActivity).startPostActivity(posts.get(position),
                                false);
                    } else if (postsType == 1) {
                        ((AudiosDisplayActivity)hostActivity).playAudio(posts.get(position));
                    }
                    break;

                case R.id.research_share:
                    if (postsType == 0) {
                        ((ResearchesActivity)hostActivity)
                                .shareIntent(posts.get(position).getTitle(),
                                posts.get(position).getPermalink());
                    } else if (postsType == 1) {
                        ((AudiosDisplayActivity)hostActivity)
                                .shareIntent(posts.get(position).getTitle(),
                                        posts.get(position).getPermalink());
                    }
                    break;

                // The flag and icon flip at once, while the database change runs on its own thread
                // and may finish later.
                case R.id.research_bookmark:
                    Post post = posts.get(position);
                    if (post.getIsBookmarked()) {
                        removeBookmark(post);
                        post.setIsBookmarked(false);
                        bookmark.setImageDrawable(ResourcesCompat
                                .getDrawable(view.getResources(),
                                        R.drawable.ic_action_not_important,
                                        null));
                    } else {
                        addBookmark(post);
                        post.setIsBookmarked(true);
                        bookmark.setImageDrawable(ResourcesCompat
                                .getDrawable(view.getResources(),
                                        R.drawable.ic_action_important,
                                        null));
                    }
					break;

                case R.id.research_download:
                    String fileUrl = posts.get(position).getPermalink();
                    // A null or non-URL permalink goes to the error toast instead of the download.
                    if (fileUrl != null && Patterns.WEB_URL.matcher(fileUrl).matches()) {
                        DownloadManager manager =
                                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        DownloadManager.Request request =
                                new DownloadManager.Request(Uri.parse(fileUrl));
                        request.setNotificationVisibility(DownloadManager.Request
                                .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                        String[] fileUrlSegments = fileUrl.split("/");
                        String fileName = fileUrlSegments[fileUrlSegments.length - 1];
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                fileName);
                        request.allowScanningByMediaScanner();
                        // DownloadManager runs the transfer outside the app; the returned id is
                        // not kept.
                        manager.enqueue(request);
                        Toast.makeText(context,
                                view.getResources().getString(R.string.download_started),
                                Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(context,
                                view.getResources().getString(R.string.video_file_error),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
			}
		}

        private void addBookmark(final Post post) {
            Thread addBookmarkThread = new Thread() {
                @Override
                public void run() {
                    PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
                    // Skipped when the id is already stored, so repeated taps cannot insert the
                    // same post twice.
                    if (!db.doesPostExists(post.getPostId())) {
                        // The new database id is the current row count, so with 3 stored posts
                        // this one gets id 3.
                        int databaseID = db.getPostsCount();
                        post.setDatabaseId(databaseID);
                        db.addPost(post);
                    }
                }
            };
            addBookmarkThread.start();
        }

        private void removeBookmark(final Post post) {
            Thread removeBookmarkThread = new Thread() {
                @Override
                public void run() {
                    PostDatabaseHandler db = new PostDatabaseHandler(context, "Post", null, 1);
                    // Deletes by post id; this thread has no ordering with any add thread started
                    // for the same post.
                    db.deletePost(post.getPostId());
                }
            };
            removeBookmarkThread.start();
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The position is recorded on both press and release so it is current before the click
            // arrives.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                    motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                position = this.getLayoutPosition();
            }
            // Returning false leaves the event unconsumed, so the click listener still fires.
            return false;
        }
	}

    void disableOrEnableButton(boolean value) {
        // Does nothing until a footer has been bound.
        if (footer != null) {
            footer.loadMoreButton.setEnabled(value);
        }
    }
}
