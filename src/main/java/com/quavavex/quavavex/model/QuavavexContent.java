package com.quavavex.quavavex.model;

/**
 * A topic to practise, as listed by getTopics. displayPath is filled in by the app from the topic
 * tree.
 */
public class QuavavexContent {
    private String id;
    private String url;
    private String title;
    private String tag;
    private String displayCategory;
    private int difficulty;
    private String imageThumbnailUrl;
    private String displayPath;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public String getDisplayCategory() {
        return displayCategory;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public String getImageThumbnailUrl() {
        return imageThumbnailUrl;
    }

    public String getDisplayPath() {
        return displayPath;
    }

    public void setDisplayPath(String displayPath) {
        this.displayPath = displayPath;
    }
}
