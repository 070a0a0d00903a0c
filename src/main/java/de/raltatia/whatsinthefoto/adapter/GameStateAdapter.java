package de.raltatia.whatsinthefoto.adapter;

import android.content.Context;

import com.google.gson.Gson;
import com.seltarex.logging.GLog;

import de.raltatia.whatsinthefoto.WhatsInTheFoto;
import de.raltatia.whatsinthefoto.entity.GameState;
import de.raltatia.whatsinthefoto.entity.Puzzle;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The saved GameState and the puzzle list of assets/puzzles.json: level n plays the n-th puzzle.
 * Every change is saved at once.
 */
public class GameStateAdapter {

	public interface GameStateListener {
		void onNumberOfCoinsChanged(int numberOfCoins);
	}

	public static final int REWARD_COINS = 4;
	public static final int BONUS_REWARD_COINS = 20;
	private static final int KEY_COUNT = 12;

	private static GameStateAdapter instance;

	private final Context context;
	private final GameStateStorage storage;
	private GameState state;
	private List<Puzzle> puzzles = new ArrayList<Puzzle>();
	private boolean useBonus;
	private GameStateListener listener;

	private GameStateAdapter(Context context) {
		this.context = context;
		storage = new GameStateStorage(context);
		state = GameState.deserialize(context, storage);
		updatePuzzles();
	}

	public static synchronized GameStateAdapter getInstance(Context context) {
		// A new application context (a new process, or a new test) gets a fresh adapter.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new GameStateAdapter(context.getApplicationContext());
		}
		return instance;
	}

	public void updatePuzzles() {
		try {
			InputStreamReader reader = new InputStreamReader(context.getAssets().open("puzzles.json"), "UTF-8");
			Puzzle[] list = new Gson().fromJson(reader, Puzzle[].class);
			reader.close();
			for (Puzzle puzzle : list) {
				GameState.setLastPoolId(Math.max(GameState.getLastPoolId(), puzzle.getPoolId()));
			}
			puzzles = Arrays.asList(list);
		} catch (Exception e) {
			GLog.e("GameStateAdapter", "", e);
		}
	}

	public void resumeState() {
		state = GameState.deserialize(context, storage);
	}

	private void save() {
		state.serialize(context);
	}

	public void setGameStateListener(GameStateListener listener) {
		this.listener = listener;
	}

	public int getLevel() {
		return state.getLevel();
	}

	public int getNumberOfCoins() {
		return state.getCoins();
	}

	public void addCoins(int coins) {
		state.setCoins(state.getCoins() + coins);
		save();
		if (listener != null) {
			listener.onNumberOfCoinsChanged(state.getCoins());
		}
	}

	public void removeCoins(int coins) {
		addCoins(-coins);
	}

	/**
	 * The bonus puzzle while useBonusPuzzle(true) and one is set, otherwise the puzzle of the
	 * level; null when every puzzle is solved.
	 */
	public Puzzle getPhoto() {
		if (useBonus && state.getBonusPuzzle() != null) {
			return state.getBonusPuzzle();
		}
		if (!hasUnsolvedPhotos()) {
			return null;
		}
		Puzzle puzzle = puzzles.get(getLevel() - 1);
		if (state.getCurrentPhotoId() != puzzle.getId()) {
			state.setCurrentPhotoId(puzzle.getId());
			save();
		}
		return puzzle;
	}

	public boolean hasUnsolvedPhotos() {
		return getLevel() <= puzzles.size();
	}

	public void resetCurrentPhotoId() {
		state.setCurrentPhotoId(-1);
		save();
	}

	/**
	 * A bonus is only marked solved and rewarded; a normal puzzle also raises the level, clears
	 * the per-word state and is tracked (levels 10, 20, 50, 100, 200 also as milestones).
	 */
	public void markPuzzleAsSolved(int id) {
		if (isBonusPuzzle()) {
			state.solveBonus();
			addCoins(BONUS_REWARD_COINS);
		} else {
			AdjustAdapter adjust = WhatsInTheFoto.getInstance().getAdjustAdapter();
			adjust.trackLevelPlayed();
			switch (getLevel()) {
			case 10: adjust.trackLevel10Completed(); break;
			case 20: adjust.trackLevel20Completed(); break;
			case 50: adjust.trackLevel50Completed(); break;
			case 100: adjust.trackLevel100Completed(); break;
			case 200: adjust.trackLevel200Completed(); break;
			}
			state.setLevel(getLevel() + 1);
			state.reset();
			addCoins(REWARD_COINS);
		}
	}

	public void useBonusPuzzle(boolean useBonus) {
		this.useBonus = useBonus;
	}

	public boolean isBonusPuzzle() {
		return useBonus;
	}

	public Puzzle getBonusPuzzle() {
		return state.getBonusPuzzle();
	}

	public void setBonusPuzzle(Puzzle puzzle) {
		state.setBonusPuzzle(puzzle);
		save();
	}

	public void resetBonus() {
		state.resetBonus();
		save();
	}

	public boolean isBonusFromDateSolved(String date) {
		return state.isBonusFromDateSolved(date);
	}

	public String generateKeys(Puzzle puzzle) {
		return generateKeys(puzzle, false);
	}

	/**
	 * The solution letters plus random letters up to twelve, shuffled; on level 1 the solution
	 * comes first in order (KeyboardView highlights it). Kept in the state until regenerated.
	 */
	public String generateKeys(Puzzle puzzle, boolean regenerate) {
		String keys = isBonusPuzzle() ? state.getGeneratedBonusKeys() : state.getGeneratedKeys();
		if (!regenerate && keys != null && keys.length() > 0) {
			return keys;
		}
		Random random = new Random();
		List<Character> letters = new ArrayList<Character>();
		StringBuilder filler = new StringBuilder();
		for (char c : puzzle.getSolution().toCharArray()) {
			letters.add(c);
		}
		while (letters.size() + filler.length() < KEY_COUNT) {
			filler.append((char) ('A' + random.nextInt(26)));
		}
		boolean ordered = getLevel() == 1 && !isBonusPuzzle();
		if (!ordered) {
			for (char c : filler.toString().toCharArray()) {
				letters.add(c);
			}
			Collections.shuffle(letters, random);
		}
		StringBuilder result = new StringBuilder();
		for (char c : letters) {
			result.append(c);
		}
		keys = ordered ? result.append(filler).toString() : result.toString();
		if (isBonusPuzzle()) {
			state.setGeneratedBonusKeys(keys);
		} else {
			state.setGeneratedKeys(keys);
		}
		save();
		return keys;
	}

	public ArrayList<Integer> getDeleteJokerIndices() {
		return state.getDeleteJokerIndices();
	}

	public ArrayList<Integer> getShowJokerIndices() {
		return state.getShowJokerIndices();
	}

	public ArrayList<Integer> getDeleteJokerBonusIndices() {
		return state.getDeleteJokerBonusIndices();
	}

	public ArrayList<Integer> getShowJokerBonusIndices() {
		return state.getShowJokerBonusIndices();
	}

	public void addDeleteJokerIndex(int index) {
		state.getDeleteJokerIndices().add(index);
		save();
	}

	public void addShowJokerIndex(int index) {
		state.getShowJokerIndices().add(index);
		save();
	}

	public void addDeleteJokerBonusIndex(int index) {
		state.getDeleteJokerBonusIndices().add(index);
		save();
	}

	public void addShowJokerBonusIndex(int index) {
		state.getShowJokerBonusIndices().add(index);
		save();
	}

	public int getCountDeleteJokersUsed() {
		return state.getCountDeleteJokersUsed();
	}

	public int getCountDeleteJokersBonusUsed() {
		return state.getCountDeleteJokersBonusUsed();
	}

	public void incrementDeleteJokersUsed() {
		state.setCountDeleteJokersUsed(state.getCountDeleteJokersUsed() + 1);
		save();
	}

	public void incrementDeleteJokersBonusUsed() {
		state.setCountDeleteJokersBonusUsed(state.getCountDeleteJokersBonusUsed() + 1);
		save();
	}

	public void resetDeleteJokers() {
		state.setCountDeleteJokersUsed(0);
		save();
	}

	public void resetDeleteJokersBonus() {
		state.setCountDeleteJokersBonusUsed(0);
		save();
	}

	/**
	 * One day, plus one for every hint already sent for the current word.
	 */
	public int getNotificationIntervalInDays() {
		return 1 + state.getCountNotificationsCurrentWord();
	}

	/**
	 * The current word's letters up to the next one not yet sent as a hint, counted and saved;
	 * null when no puzzle is left or every letter was sent.
	 */
	public String nextHintLetters() {
		if (!hasUnsolvedPhotos()) {
			return null;
		}
		String solution = puzzles.get(getLevel() - 1).getSolution();
		int n = state.getCountNotificationsCurrentWord();
		if (n >= solution.length()) {
			return null;
		}
		state.setCountNotificationsCurrentWord(n + 1);
		state.incrementCountProducedNotifications();
		save();
		return solution.substring(0, n + 1);
	}
}
