/*
 * Pairs a grid tile's title with the drawable resource id of its image; there are no setters, so a
 * tile does not change after it is built.
 */
package com.prilato.anss.model;

/**
 * A tile of the fun facts grid.
 */
public class Category {

    private String title;
    private int imageResource;

    public Category(String title, int imageResource) {
        this.title = title;
        this.imageResource = imageResource;
    }

    public String getTitle() {
        return title;
    }

    public int getImageResource() {
        return imageResource;
    }
}
