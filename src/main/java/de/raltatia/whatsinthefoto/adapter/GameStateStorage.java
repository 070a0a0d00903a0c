/*
 * Keeps the game state's fields as strings, one key each, in a Storage named "gameStateStorage".
 * Numbers are stored as decimal text and parsed back, with a default when the key holds nothing.
 * Text values come back as an empty string when absent. The bonus puzzle is stored as Gson JSON.
 * Joker indices arrive and leave already encoded as strings, so their format is set by the caller,
 * not here.
 */
package de.raltatia.whatsinthefoto.adapter;

import android.content.Context;

import com.google.gson.Gson;
import com.seltarex.controller.Storage;

import de.raltatia.whatsinthefoto.entity.GameState;
import de.raltatia.whatsinthefoto.entity.Puzzle;

/**
 * Key-value mirror of the game state, read when the saved state file is missing or broken.
 */
public class GameStateStorage extends Storage {

	private static final String KEY_COINS = "coins";
	private static final String KEY_LEVEL = "level";
	private static final String KEY_CURRENT_PHOTO_ID = "currentPhotoId";
	private static final String KEY_GENERATED_KEYS = "generatedKeys";
	private static final String KEY_BONUS_GENERATED_KEYS = "bonusGeneratedKeys";
	private static final String KEY_REMOVE_JOKER_INDICES = "removeJokerIndices";
	private static final String KEY_SHOW_JOKER_INDICES = "showJokerIndices";
	private static final String KEY_BONUS_REMOVE_JOKER_INDICES = "bonusRemoveJokerIndices";
	private static final String KEY_BONUS_SHOW_JOKER_INDICES = "bonusShowJokerIndices";
	private static final String KEY_BONUS_PUZZLE = "bonusPuzzle";
	private static final String KEY_SOLVED_BONUS_DATE = "solvedBonusDate";

	public GameStateStorage(Context context) {
		super(context, "gameStateStorage");
	}

	/**
	 * A missing key gives defaultValue: with no coins stored this returns GameState.START_COINS,
	 * and with no level it returns 1. A stored "15" gives 15, while text that is not a whole
	 * number makes Integer.parseInt throw NumberFormatException.
	 */
	private int receiveInt(String key, int defaultValue) {
		String value = receiveString(key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * Absent text becomes "" rather than null, so the text getters never return null.
	 */
	private String receiveText(String key) {
		String value = receiveString(key);
		return value == null ? "" : value;
	}

	public int getCoins() {
		return receiveInt(KEY_COINS, GameState.START_COINS);
	}

	public void updateCoins(int coins) {
		storeString(KEY_COINS, String.valueOf(coins));
	}

	public int getLevel() {
		return receiveInt(KEY_LEVEL, 1);
	}

	/**
	 * -1 when no photo id was stored, the same value GameStateAdapter.resetCurrentPhotoId writes.
	 */
	public int getCurrentPhotoId() {
		return receiveInt(KEY_CURRENT_PHOTO_ID, -1);
	}

	public void updateCurrentPhotoId(int id) {
		storeString(KEY_CURRENT_PHOTO_ID, String.valueOf(id));
	}

	public String getGeneratedKeys() {
		return receiveText(KEY_GENERATED_KEYS);
	}

	public void updateGeneratedKeys(String keys) {
		storeString(KEY_GENERATED_KEYS, keys);
	}

	public String getBonusGeneratedKeys() {
		return receiveText(KEY_BONUS_GENERATED_KEYS);
	}

	public void updateBonusGeneratedKeys(String keys) {
		storeString(KEY_BONUS_GENERATED_KEYS, keys);
	}

	public String getRemoveJokerIndices() {
		return receiveText(KEY_REMOVE_JOKER_INDICES);
	}

	public String getShowJokerIndices() {
		return receiveText(KEY_SHOW_JOKER_INDICES);
	}

	/**
	 * Both lists are written together under their own keys. The bonus pair has its own keys and
	 * method, so normal and bonus joker state never overwrite each other.
	 */
	public void updateJokerIndices(String removeIndices, String showIndices) {
		storeString(KEY_REMOVE_JOKER_INDICES, removeIndices);
		storeString(KEY_SHOW_JOKER_INDICES, showIndices);
	}

	public String getBonusRemoveJokerIndices() {
		return receiveText(KEY_BONUS_REMOVE_JOKER_INDICES);
	}

	public String getBonusShowJokerIndices() {
		return receiveText(KEY_BONUS_SHOW_JOKER_INDICES);
	}

	public void updateBonusJokerIndices(String removeIndices, String showIndices) {
		storeString(KEY_BONUS_REMOVE_JOKER_INDICES, removeIndices);
		storeString(KEY_BONUS_SHOW_JOKER_INDICES, showIndices);
	}

	/**
	 * Gson gives null when nothing was stored, and also for the text "null" that updateBonusPuzzle
	 * writes for a null puzzle.
	 */
	public Puzzle getBonusPuzzle() {
		return new Gson().fromJson(receiveString(KEY_BONUS_PUZZLE), Puzzle.class);
	}

	public void updateBonusPuzzle(Puzzle puzzle) {
		storeString(KEY_BONUS_PUZZLE, new Gson().toJson(puzzle));
	}

	public String getSolvedBonusDate() {
		return receiveText(KEY_SOLVED_BONUS_DATE);
	}

	public void updateSolvedBonusDate(String date) {
		storeString(KEY_SOLVED_BONUS_DATE, date);
	}
}
