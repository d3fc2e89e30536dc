/*
 * Keeps bookmarked posts in one SQLite table, "posts", with SQLite's own id kept apart from the
 * site's post id in post_id. Every public method opens the database, runs one statement or query
 * and closes it again, so no connection stays open between calls. Lookups and deletes match on
 * post_id. The table puts no constraint on post_id, so duplicates are kept out only by callers
 * checking doesPostExists before addPost.
 */
package net.lordetec.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class PostDatabaseHandler extends SQLiteOpenHelper {
    private static String POSTS_TABLE = "posts";
    private static final String[] COLUMNS = {"id","post_id", "title", "content", "permalink", "thumbnail_url",
                                            "publish_date", "last_modification", "category"};

    public PostDatabaseHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The table has ten columns in this order, and getPosts reads them by position, so
        // inserting or moving a column here shifts every index there.
        String query = "CREATE TABLE IF NOT EXISTS " + POSTS_TABLE + " " +
                "(id INTEGER PRIMARY KEY, post_id INTEGER, title TEXT, content TEXT, excerpt TEXT," +
                " permalink TEXT, thumbnail_url TEXT, publish_date TEXT, last_modification TEXT," +
                " category TEXT" + " );";

        database.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change throws away all stored bookmarks and rebuilds an empty table.
        database.execSQL("DROP TABLE IF EXISTS " + POSTS_TABLE);
        onCreate(database);
    }

    public void addPost(Post post){
        SQLiteDatabase database = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The id column is not supplied, so SQLite assigns it as the next rowid of an INTEGER
        // PRIMARY KEY column.
        contentValues.put("post_id", post.getPostId());
        contentValues.put("title", post.getTitle());
        contentValues.put("content", post.getContent());
        contentValues.put("excerpt", post.getExcerpt());
        contentValues.put("permalink", post.getPermalink());
        contentValues.put("thumbnail_url", post.getThumbnailUrl());
        contentValues.put("publish_date", post.getPublishDate());
        contentValues.put("last_modification", post.getLastModification());
        contentValues.put("category", post.getCategory());

        database.insert(POSTS_TABLE, null, contentValues);
        database.close();
    }

    public boolean doesPostExists(int id){
        SQLiteDatabase database = this.getReadableDatabase();

        String query = "SELECT * FROM " + POSTS_TABLE + " WHERE post_id = " + "?";
        Cursor cursor = database.rawQuery(query, new String[]{Integer.toString(id)});
        // moveToFirst is true only when at least one row has this post_id.
        boolean doesExists = (cursor.moveToFirst());
        cursor.close();
        database.close();
        return doesExists;
    }

    public ArrayList<Post> getPosts(int category){
        ArrayList<Post> posts = new ArrayList<>();

        // Reads full rows for one category. A category with no rows gives an empty list.
        String query = "SELECT * FROM " + POSTS_TABLE + " WHERE category = " + category;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst()){
            do{
                // Positions follow onCreate: id and post_id as ints, then eight text columns from
                // title to last_modification, excerpt included, then category as an int.
                Post post = new Post(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                        cursor.getInt(9));
                posts.add(post);
            }while(cursor.moveToNext());
        }
        cursor.close();
        database.close();

        return posts;
    }

    public int getPostsCount(){
        // The bound parameter is a value, not a column name, so each row yields the literal text
        // id. Only the row count is used, so three bookmarks give 3.
        String query = "SELECT ? FROM " + POSTS_TABLE;
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, new String[] {"id"});
        int count = cursor.getCount();
        cursor.close();
        database.close();
        return count;
    }

    public void deletePost(int id){
        SQLiteDatabase database = this.getWritableDatabase();
        // Removes every row with this post_id. Deleting an absent post changes nothing.
        database.delete(POSTS_TABLE, "post_id = ?", new String[]{Integer.toString(id)});
        database.close();
    }
}
