/*
 * Holds a category name and the video and audio type codes.
 */
package net.lordetec.app;

public class MediaCategory {


    public static int VIDEO_CATEGORY = 0, AUDIO_CATEGORY = 1;

    private String categoryName;

    public String getCategoryName(){
        return categoryName;
    }
}
