/*
 * Groups levels (songs) by id and moves through them with a current-song pointer, stamping each
 * returned level with its number. restore and toJson carry that pointer and each level's state to
 * and from JSON. restore only loads levels that were added earlier.
 */
package com.sytetor.whatsthelyric.model;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public class Category {
    /**
     * Keyed by Level.getId(); currentSong is one of these keys.
     */
    private SparseArray<Level> songs;
    private String name;
    private int number;
    private double posX, posY;
    private int currentSong = 1;

    public Category(String name, int number, double posX, double posY) {
        this.name = name;
        this.number = number;
        this.posX = posX;
        this.posY = posY;
        songs = new SparseArray<>();
    }

    public void addSong(Level song) {
        songs.put(song.getId(),song);
    }

    public Level getCurrentSong() {
        Level result = songs.get(currentSong);
        // Stamps the key onto the level on every call, so the level's number always matches its id
        // key.
        result.setLevelNumber(currentSong);
        return result;
    }

    public int getNumber() {
        return number;
    }

    public int getTrackCount() {
        return getCappedSongCount();
    }

    public String getName() {
        return name;
    }

    public Level nextSong() {
        // Advances the key by one; hasNextSong reports beforehand whether that key holds a song.
        currentSong++;
        return getCurrentSong();
    }

    public int getCappedSongCount() {
        // E.g. 14 songs gives 10, and 6 songs gives 6.
        return Math.min(songs.size(),10); // counts at most ten songs
    }

    public Level getSong(int levelId) {
        return songs.get(levelId);
    }

    public int getUnlockedCount() {
        int count = 0;
        // Unlike getCappedSongCount, this counts passed songs past the tenth.
        for (int i = 0; i < songs.size(); i++) {
            Level song = songs.valueAt(i);
            if (song != null && song.isPassed()) {
                count++;
            }
        }
        return count;
    }

    public double getPosX() {
        return posX;
    }

    public double getPosY() {
        return posY;
    }

    public boolean hasNextSong() {
        // Needs consecutive ids: with ids 1, 2 and 4 and current 2, this returns false even though
        // song 4 exists.
        return songs.get(currentSong + 1) != null;
    }

    public void restore(JSONObject data) throws JSONException {
        // current_song is required, and getInt throws if it is missing; only songs already added
        // are loaded from "songs".
        this.currentSong = data.getInt("current_song");
        JSONObject level_data = data.getJSONObject("songs");
        for (int i = 0; i < songs.size(); i++) {
            Level l = songs.valueAt(i);
            String key = String.valueOf(l.getId());
            if (level_data.has(key)) {
                l.loadFromJson(level_data.getJSONObject(key));
            }
        }
    }


    /**
     * Produces the shape restore reads: current_song plus songs keyed by id as a string.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("current_song",currentSong);
        JSONObject level_data = new JSONObject();
        for (int i = 0; i < songs.size(); i++) {
            Level l = songs.valueAt(i);
            level_data.put(String.valueOf(l.getId()),l.toJson());
        }
        result.put("songs",level_data);
        return result;
    }

    public void setCurrentSong(int songNumber) {
        currentSong = songNumber;
    }
}
