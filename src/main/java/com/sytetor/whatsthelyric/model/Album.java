/*
 * Models an album on a map: a position, a title, a lock flag, optional downloadable status, and a
 * set of categories keyed by number with one of them marked current. Track and owned counts are
 * sums over the categories. restore and toJson carry progress state (current category, locked,
 * dlc, and each category's own state) to and from JSON. restore only updates categories that are
 * already present, so every addCategory call must come before restore.
 */
package com.sytetor.whatsthelyric.model;

import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Album {
    /**
     * Keyed by Category.getNumber(). SparseArray keeps its keys sorted, so valueAt loops go in
     * ascending category number, not in the order categories were added.
     */
    private SparseArray<Category> categories;
    /**
     * This is a category number used as a key, not a position in the list; getCurrentCategory
     * returns null if no category has this number.
     */
    private int currentCategory = 1;
    private double posX, posY;
    private String title;
    private int number;
    private String artPath;
    private boolean locked = true;
    private boolean featured;
    private boolean dlc = false;

    public Album(String title, int number, double posX, double posY, boolean featured) {
        this.title = title;
        this.number = number;
        this.posX = posX;
        this.posY = posY;
        // Two-digit zero-padded name, e.g. number 3 gives "a03"; markAsDlc replaces it.
        this.artPath = String.format("a%02d",number);
        this.featured = featured;
        this.categories = new SparseArray<>();
    }

    public void addCategory(Category category) {
        // Adding a second category with the same number replaces the first.
        this.categories.put(category.getNumber(),category);
    }

    public List<Category> getCategories() {
        // Builds a new list on each call, ordered by ascending category number.
        List<Category> result = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            result.add(categories.valueAt(i));
        }
        return result;
    }

    public Category getCategory(int number) {
        return categories.get(number);
    }

    public Category getCurrentCategory() {
        return categories.get(currentCategory);
    }

    public int getNumber() {
        return number;
    }

    public String getArtPath() {
        return artPath;
    }

    /**
     * Each category's count is capped at ten, e.g. categories with 12 and 4 songs give 10 + 4 =
     * 14.
     */
    public int getTrackCount() {
        int count = 0;
        for (int i = 0; i < categories.size(); i++) {
            count += categories.valueAt(i).getTrackCount();
        }
        return count;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The name analytics events give the area: its title.
     */
    public String getAnalyticsName() {
        return title;
    }

    /**
     * Counts passed songs in every category with no ten-song cap, so it can exceed getTrackCount.
     */
    public int getOwnedCount() {
        int count = 0;
        for (int i = 0; i < categories.size(); i++) {
            count += categories.valueAt(i).getUnlockedCount();
        }
        return count;
    }

    public double getPosX() {
        return posX;
    }

    public double getPosY() {
        return posY;
    }

    public boolean isDlc() {
        return dlc;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void restore(JSONObject data) throws JSONException {
        // getInt and getBoolean throw JSONException when the key is missing, so current_category
        // and locked are required. dlc is optional and keeps its current value when absent.
        this.currentCategory = data.getInt("current_category");
        this.locked = data.getBoolean("locked");
        if (data.has("dlc")) {
            this.dlc = data.getBoolean("dlc");
        }
        JSONObject cat_data = data.getJSONObject("categories");
        // Only categories already added are restored. JSON keys with no matching category are
        // ignored, and categories with no key keep their state.
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.valueAt(i);
            String key = String.valueOf(c.getNumber());
            if (cat_data.has(key)) {
                c.restore(cat_data.getJSONObject(key));
            }
        }
    }

    /**
     * Writes the keys that restore reads; dlc is always written, even when false.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("current_category",currentCategory);
        result.put("locked",locked);
        result.put("dlc",dlc);
        JSONObject cat_data = new JSONObject();
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.valueAt(i);
            cat_data.put(String.valueOf(c.getNumber()),c.toJson());
        }
        result.put("categories",cat_data);
        return result;
    }

    public void setCurrentCategory(int categoryNumber) {
        // The number is not checked against the categories.
        currentCategory = categoryNumber;
    }

    public void markAsDlc() {
        this.dlc = true;
        // Unlike the constructor's value, this includes a folder and an extension, e.g. number 2
        // gives "dlc02/a02.jpg" where the separator is "/".
        this.artPath = String.format("dlc%02d"+ File.separator +"a%02d.jpg",number,number);
    }

    public void unlock() {
        this.locked = false;
    }
}
