/*
 * Holds one song level: fixed content passed in at construction, plus per-level progress (state,
 * hints used, revealed letter indexes, level number). Only the progress part goes through toJson
 * and loadFromJson, so a saved entry is laid back onto a Level already built from song data. State
 * moves from UNSEEN to SEEN through markSeen, and to PASSED or SKIPPED from any state.
 */
package com.sytetor.whatsthelyric.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Level {
	public static int LETTER_COUNT = 24;

	/**
	 * Saved by ordinal in toJson and read back by index in loadFromJson, so reordering or
	 * inserting constants changes what saved numbers mean.
	 */
	private enum LevelState {
		PASSED, SKIPPED, SEEN, UNSEEN
	}

	private String album;
	private String artist;
	private String asin;
	private String background;
	private String code;
	private String hint;
	private int id;
	private String name;
	/**
	 * Letter indexes, kept unique by addRevealedLetter.
	 */
	private ArrayList<Integer> revealedLetters = new ArrayList<Integer>();
	private String year;
	private boolean removeHint;
	private boolean roadieHint;
	private LevelState state;

	private String imageName;
	/**
	 * Stays -1 until setLevelNumber or loadFromJson assigns one.
	 */
	private int levelNumber = -1;

	public Level(String name, int id, int categoryNumber, int albumNumber, String backgroundPath,
				 String artist, String album, String year, String hint, String asin) {
		this.removeHint = false;
		this.roadieHint = false;
		this.state = LevelState.UNSEEN;
		this.name = name;
		this.id = id;
		// Each number is zero-padded to two digits, e.g. album 3, category 12, id 5 gives
		// "a03_c12_s05", and imageName becomes "a03_c12_s05.png".
		this.code = String.format("a%02d_c%02d_s%02d", albumNumber, categoryNumber, id);
		this.imageName = code + ".png";
		this.background = backgroundPath;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.hint = hint;
		this.asin = asin;
	}

	public void addRevealedLetter(int letterIndex) {
		if (!this.revealedLetters.contains(letterIndex))
			this.revealedLetters.add(letterIndex);
	}

	public void reset() {
		this.removeHint = false;
		this.roadieHint = false;
		// Clears hint use and revealed letters but keeps state and level number, so a passed level
		// stays passed.
		this.revealedLetters.clear();
	}

	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	public String getAsin() {
		return asin;
	}

	/**
	 * The song's store id, which is its asin.
	 */
	public String getSku() {
		return asin;
	}

	public String getImageName() {
		return imageName;
	}

	/**
	 * Artist and album, e.g. "The Band - First Album".
	 */
	public String getLabel() {
		return artist + " - " + album;
	}

	public String getBackgroundPath() {
		return "backgrounds/" + background;
	}

	public String getSongPath() {
		// Reuses the image name, so the example code above gives "songs/a03_c12_s05.png".
		return "songs/" + imageName;
	}

	public String getHint() {
		return hint;
	}

	public int getId() {
		return id;
	}

	public int getLevelNumber() {
		return levelNumber;
	}

	public String getName() {
		return name;
	}

	public List<Integer> getRevealedLetters() {
		// Returns the live list, not a copy, so changes made by callers change this level.
		return revealedLetters;
	}

	public String getCode() {
		return code;
	}

	public String getYear() {
		return year;
	}

	public boolean isPassed() {
		return state == LevelState.PASSED;
	}

	public boolean isRemoveHint() {
		return removeHint;
	}

	public boolean isRoadieHint() {
		return roadieHint;
	}

	public boolean isSeen() {
		// True for SEEN, SKIPPED and PASSED.
		return state != LevelState.UNSEEN;
	}

	public void loadFromJson(JSONObject jsonObject) throws JSONException {
		this.levelNumber = jsonObject.getInt("level_number");
		this.removeHint = jsonObject.getBoolean("remove_hint");
		this.roadieHint = jsonObject.getBoolean("roadie_hint");
		JSONArray lettersArray = jsonObject.getJSONArray("revealed_letters");
		for (int i = 0; i < lettersArray.length(); i++) {
			// Appends to the letters already held, without the duplicate check that
			// addRevealedLetter makes.
			this.revealedLetters.add(lettersArray.getInt(i));
		}
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException rather than JSONException.
		this.state = LevelState.values()[jsonObject.getInt("state")];
	}

	public JSONObject toJson() throws JSONException {
		JSONObject levelObject = new JSONObject();
		levelObject.put("level_number", levelNumber);
		levelObject.put("remove_hint", removeHint);
		levelObject.put("roadie_hint", roadieHint);
		levelObject.put("revealed_letters", new JSONArray(revealedLetters));
		levelObject.put("state", state.ordinal());
		return levelObject;
	}

	public void setLevelNumber(int level) {
		this.levelNumber = level;
	}

	public void markPassed() {
		state = LevelState.PASSED;
	}

	/**
	 * A solved level is a passed one.
	 */
	public void markSolved() {
		markPassed();
	}

	public void useRemoveHint() {
		this.removeHint = true;
	}

	public void useRoadieHint() {
		this.roadieHint = true;
	}

	public void markSeen() {
		// Guarded so that viewing a passed or skipped level does not demote it to SEEN.
		if (state == LevelState.UNSEEN)
			state = LevelState.SEEN;
	}

	public void markSkipped() {
		// Overwrites any state, PASSED included.
		state = LevelState.SKIPPED;
	}
}
