/*
 * Builds the album, category and song tree from the bundled "data.txt" asset and from each
 * installed DLC pack's data file, keyed in a SparseArray by album number, then lays saved progress
 * over it from an app-private file also named "data.txt". Order matters: loadData must fill the
 * map before loadProgress, because saved entries are applied only to albums already present.
 * saveProgress writes the current album number and each album's toJson under its number as a
 * string key, the same shape loadProgress reads. A flag in the default SharedPreferences sits
 * beside this and is cleared by reset.
 */
package com.sytetor.whatsthelyric.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.widget.Toast;

import com.sytetor.whatsthelyric.R;
import com.sytetor.whatsthelyric.StoreConfig;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressManager {
	/**
	 * An album number, not a position in the map.
	 */
	private int currentArea = 1;
	private Context context;
	private DlcCatalog dataSource;
	/**
	 * Keyed by album number; a later put with the same number replaces the earlier album, which is
	 * how DLC entries and reset overwrite old ones.
	 */
	private SparseArray<Album> areas;
	private SharedPreferences prefs;

	public ProgressManager(Context context, DlcCatalog dataSource) {
		this.context = context;
		this.dataSource = dataSource;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		areas = new SparseArray<Album>();
		// Runs during construction, so the catalog must already report which packs are installed.
		this.load();
	}

	private Album parseArea(JSONObject areaObject) throws JSONException {
		String name = areaObject.getString("name");
		int number = areaObject.getInt("id");
		double x = areaObject.getDouble("x");
		double y = areaObject.getDouble("y");
		boolean featured = areaObject.getBoolean("star");

		Album album = new Album(name, number, x, y, featured);
		// Only album number 1 starts unlocked here; loadDlc unlocks DLC albums itself.
		if (number == 1) album.unlock();

		JSONArray categoryArray = areaObject.getJSONArray("categories");
		for (int j = 0; j < categoryArray.length(); j++) {
			JSONObject categoryObject = categoryArray.getJSONObject(j);
			String categoryName = categoryObject.getString("name");
			int categoryNumber = categoryObject.getInt("id");
			double categoryX = categoryObject.getDouble("x");
			double categoryY = categoryObject.getDouble("y");

			Category category = new Category(categoryName, categoryNumber, categoryX, categoryY);
			album.addCategory(category);

			JSONArray songArray = categoryObject.getJSONArray("songs");
			for (int k = 0; k < songArray.length(); k++) {
				JSONObject songObject = songArray.getJSONObject(k);
				// Locale.US keeps upper-casing independent of the device locale, so "i" always
				// becomes "I".
				String songName = songObject.getString("name").toUpperCase(Locale.US);
				int songNumber = songObject.getInt("id");
				String background = songObject.getString("background");
				String artist = songObject.getString("artist");
				String albumName = songObject.getString("album");
				String year = songObject.getString("year");
				String hint = songObject.getString("hint");

				// Songs without an "asin" key keep null, which getAsin and getSku then return.
				String asin = null;
				if (songObject.has("asin")) {
					asin = songObject.getString("asin");
				}

				// The Level gets both the category and album numbers so it can build its
				// "aNN_cNN_sNN" code.
				category.addSong(new Level(songName, songNumber, categoryNumber, number, background, artist, albumName, year, hint, asin));
			}
		}
		return album;
	}

	private String readAssetFile(String filename) throws IOException {
		// Read in the JSON
		StringBuilder result = new StringBuilder();

		InputStream inputStream = context.getAssets().open(filename);
		BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = buffer.readLine()) != null) {
			// Line breaks are dropped; JSON does not need them between tokens.
			result.append(line);
		}
		buffer.close();
		inputStream.close();
		return result.toString();
	}

	private String readFile(String filename) throws IOException {
		StringBuilder result = new StringBuilder();
		// Opens an absolute path on the file system, unlike readAssetFile, which reads from the
		// APK assets.
		FileInputStream inputStream = new FileInputStream(filename);
		BufferedReader buffer = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = buffer.readLine()) != null) {
			result.append(line);
		}
		buffer.close();
		inputStream.close();
		return result.toString();
	}

	private void loadData() {
		try {
			String rawJson = readAssetFile("data.txt");
			JSONArray areaArray = new JSONArray(rawJson);
			for (int i = 0; i < areaArray.length(); i++) {
				JSONObject areaObject = areaArray.getJSONObject(i);
				Album album = parseArea(areaObject);
				// Each album is stored under its own number, not its position in the array.
				areas.put(album.getNumber(), album);
			}
			// Runs after the bundled albums, so a pack album with the same number replaces the
			// bundled one; an exception from any pack ends the loop and later packs are not
			// loaded.
			for (DlcPack pack : this.dataSource.getPacks()) {
				loadDlc(pack);
			}
		} catch (IOException e) {
			StoreConfig.logError("IOException loading data.");
		} catch (JSONException e) {
			StoreConfig.logError("JSONException loading data.");
		}
	}

	private void loadProgress() {
		// Read in the JSON
		final String line;
		BufferedReader buffer = null;
		try {
			// Opens the app-private file, which is separate from the asset of the same name read
			// by loadData.
			buffer = new BufferedReader(new InputStreamReader(context.openFileInput("data.txt")));
			// Only the first line is read; saveProgress writes JSONObject.toString, which holds no
			// line breaks, so the whole save fits on one line.
			if ((line = buffer.readLine()) == null) {
				Toast.makeText(
					context,
					"Error loading progress.  Saved file was empty.  Please ensure your device has " +
					"storage available and contact support if you have any questions (support@studio.example).",
					Toast.LENGTH_LONG).show();
				buffer.close();
				return;
			}
			JSONObject object = new JSONObject(line);
			currentArea = object.getInt("current_area");
			JSONObject areaObject = object.getJSONObject("areas");
			// Walks the albums already loaded, so saved entries for numbers not in the map are
			// ignored and albums absent from the save keep their parsed state.
			for (int i = 0; i < areas.size(); i++) {
				Album album = areas.valueAt(i);
				String key = String.valueOf(album.getNumber());
				if (areaObject.has(key)) {
					album.restore(areaObject.getJSONObject(key));
				}
			}
		} catch (FileNotFoundException e) {
			StoreConfig.logError("Save file not found.");
		} catch (IOException e) {
			StoreConfig.logError("IOException loading data.");
		} catch (JSONException e) {
			StoreConfig.logError("JSONException loading data.");
		} finally {
			try {
				buffer.close();
			} catch (Exception err) {
			}
		}
	}

	public Album getArea(int areaNumber) {
		return areas.get(areaNumber);
	}

	public List<Album> getAreas() {
		List<Album> list = new ArrayList<Album>();
		for (int i = 0; i < areas.size(); i++) {
			list.add(areas.valueAt(i));
		}
		return list;
	}

	public Album getCurrentArea() {
		return areas.get(currentArea);
	}

	public Category getCurrentCategory() {
		return areas.get(currentArea).getCurrentCategory();
	}

	public int getUnlockedTotal() {
		int owned = 0;
		for (int i = 0; i < areas.size(); i++) {
			Album album = areas.valueAt(i);
			// Adds the full track count of every album that is neither DLC nor featured; locking
			// is not checked.
			if (!album.isDlc() && !album.isFeatured()) owned += album.getTrackCount();
		}
		return owned;
	}

	public int getMaxTotal() {
		int max = 0;
		for (int i = 0; i < areas.size(); i++) {
			Album album = areas.valueAt(i);
			if (album.getNumber() == 1) {
				// Album 1 adds the song_count resource rather than its own track count.
				max += context.getResources().getInteger(R.integer.song_count);
			} else if (!album.isDlc() && !album.isLocked()) {
				// The compound assignment casts back to int at each step, e.g. max 15 plus an
				// album of 10 tracks gives 15 + 7.5 = 22.5, stored as 22.
				max += album.getTrackCount() * .75f;
			}
		}
		return max;
	}

	public boolean isFullyCompleted() {
		// Starts true, so with no albums loaded the method returns true.
		boolean completed = true;
		for (int i = 0; i < areas.size(); i++) {
			Album album = areas.valueAt(i);
			if (!album.isDlc() && !album.isFeatured() && album.getOwnedCount() < album.getTrackCount()) completed = false;
		}
		return completed;
	}

	public int getCompletedCount() {
		int completed = 0;
		for (int i = 0; i < areas.size(); i++) {
			Album album = areas.valueAt(i);
			// Unlike the totals above, featured albums count here; only DLC albums are left out.
			if (!album.isDlc()) completed += album.getOwnedCount();
		}
		return completed;
	}

	public boolean isStarMtUnlockShown() {
		return prefs.getBoolean("starmt_unlock_shown", false);
	}

	public void load() {
		loadData();
		// Without a save file, albums keep the state set by parsing.
		if (context.getFileStreamPath("data.txt").exists()) {
			loadProgress();
		}
	}

	public void loadDlc(DlcPack pack) throws IOException, JSONException {
		if (pack.isInstalled()) {
			// Pack number 7 with data file "x.json" gives "dlc07/x.json", appended to the files
			// directory and the dlc_path string.
			String assetPath = String.format("dlc%02d/", pack.getNumber()) + pack.getDataFileName();
			String rawJson = readFile(context.getFilesDir() + File.separator + context.getString(R.string.dlc_path) + assetPath);
			JSONObject areaObject = new JSONObject(rawJson);
			Album album = parseArea(areaObject);
			// Marked as DLC so the totals and the completion check skip it, and unlocked whatever
			// the saved progress says.
			album.markAsDlc();
			album.unlock();
			areas.put(album.getNumber(), album);
		}
	}

	/**
	 * Rebuilds the albums from bundled and DLC data without reading the save file, so in-memory
	 * progress is dropped, and saves them over the file on disk.
	 */
	public void reset() {
		this.currentArea = 1;
		setStarMtUnlockShown(false);
		// Replaces each album number found in the data with a freshly parsed album whose levels
		// are unseen, before saveProgress writes those albums to the file.
		loadData();
		saveProgress();
	}

	public void saveProgress() {
		OutputStream outputStream = null;
		try {
			JSONObject mainObject = new JSONObject();
			// Written alongside the albums so loadProgress can restore which album was current.
			mainObject.put("current_area", currentArea);
			JSONObject areaObject = new JSONObject();
			for (int i = 0; i < areas.size(); i++) {
				Album album = areas.valueAt(i);
				areaObject.put(String.valueOf(album.getNumber()), album.toJson());
			}
			mainObject.put("areas", areaObject);
			// MODE_PRIVATE replaces the old file instead of appending to it.
			outputStream = new BufferedOutputStream(context.openFileOutput("data.txt", Context.MODE_PRIVATE));
			outputStream.write(mainObject.toString().getBytes());
			// Closed here, so a failure to write out the buffer shows the toast as well.
			outputStream.close();
		} catch (JSONException e) {
			Toast.makeText(context, "Error saving progress.  Error was: " + e.getMessage(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(context, "Error saving progress.  Error was: " + e.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			try {
				outputStream.flush();
				outputStream.close();
			} catch (Exception err) {
			}
		}
	}

	public void setCurrentArea(int current) {
		currentArea = current;
	}

	public void setLevelNumber(int number) {
		// Passes the number to the current album's setCurrentCategory, so getCurrentCategory
		// reflects it.
		areas.get(currentArea).setCurrentCategory(number);
	}

	public void setStarMtUnlockShown(boolean shown) {
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("starmt_unlock_shown", shown);
		e.apply();
	}

}
