/*
 * Holds one post and lets it travel between activities inside an Intent as a Parcelable. The
 * public constructor sets every field except the bookmark flag, which starts out false. The Parcel
 * constructor calls that constructor and then restores the flag, reading values back in the same
 * order writeToParcel writes them. databaseId can be set but has no getter here.
 */
package net.lordetec.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One post of the site. Gson fills it from the API, so the field names are the JSON keys.
 */
public class Post implements Parcelable {
    private int databaseId;
    private int postId;
    private String title;
    private String content;
    private String excerpt;
    private String permalink;
    private String thumbnailUrl;
    private String publishDate;
    private String lastModification;
    private int category;
    private boolean isBookmarked;

    public Post(int databaseId, int postId, String title, String content, String excerpt, String permalink,
                String thumbnailUrl, String publishDate, String lastModification, int category) {
        this.databaseId = databaseId;
        this.postId = postId;
        this.title = title;
        this.content = content;
        this.excerpt = excerpt;
        this.permalink = permalink;
        this.thumbnailUrl = thumbnailUrl;
        this.publishDate = publishDate;
        this.lastModification = lastModification;
        this.category = category;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: two ints, seven strings, the
     * category int, then the flag. Adding or moving a field means changing both methods together,
     * otherwise values land in the wrong fields.
     */
    private Post(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readInt());
        // The flag travels as an int. Only 1 gives true; any other value gives false.
        isBookmarked = in.readInt() == 1;
    }

    /**
     * Android looks up this static field by name to rebuild a Post from a Parcel, for example when
     * a receiver reads the POST_OBJECT extra.
     */
    public static final Creator<Post> CREATOR = new Creator<Post>() {
        @Override
        public Post createFromParcel(Parcel in) {
            return new Post(in);
        }

        @Override
        public Post[] newArray(int size) {
            return new Post[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(databaseId);
        dest.writeInt(postId);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(excerpt);
        dest.writeString(permalink);
        dest.writeString(thumbnailUrl);
        dest.writeString(publishDate);
        dest.writeString(lastModification);
        dest.writeInt(category);
        // For example, a bookmarked post writes 1 here and comes back with getIsBookmarked()
        // returning true.
        dest.writeInt(isBookmarked ? 1 : 0);
    }

    public int getPostId() {
        return postId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getExcerpt() {
        return excerpt;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getLastModification() {
        return lastModification;
    }

    public int getCategory() {
        return category;
    }

    public boolean getIsBookmarked() {
        return isBookmarked;
    }

    public void setIsBookmarked(boolean isBookmarked) {
        this.isBookmarked = isBookmarked;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }
}
