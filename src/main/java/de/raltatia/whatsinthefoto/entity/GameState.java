/*
 * Holds one player's progress (pool, level, coins, hint usage and positions for the regular and
 * bonus puzzle, generated key strings, the bonus puzzle and the date it was solved) and saves it
 * as Gson JSON in a private app file. serialize first mirrors part of the fields into the attached
 * GameStateStorage, then writes the whole object; deserialize reads the file back and falls back
 * to rebuilding from that storage when parsing gives nothing or anything throws. The storage
 * reference is transient, so it exists only on instances made by deserialize or createFromStorage,
 * and serialize depends on it being set.
 */
package de.raltatia.whatsinthefoto.entity;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.seltarex.logging.GLog;
import com.google.gson.Gson;

import de.raltatia.whatsinthefoto.adapter.GameStateStorage;
import de.raltatia.whatsinthefoto.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GameState {

    public static final int POOL_FIRST = 1;
    public static final int START_COINS = 400;
    /**
     * Both openFileOutput and openFileInput use this name, so renaming it leaves earlier saves
     * unread and every load falls back to storage.
     */
    private static final String FILENAME_STATE = "gameState";

    /**
     * Static, so Gson neither writes nor reads it; it is shared by all instances and stays 0 until
     * setLastPoolId is called.
     */
    private static int poolLast = 0;

    protected final String tag = getClass().getSimpleName();

    private int poolId = POOL_FIRST;
    private int level = 1;
    private int coins = START_COINS;
    private int nDeleteJokersUsed = 0;
    private int nDeleteJokersBonusUsed = 0;
    /**
     * -1 marks "no current photo"; reset returns to it.
     */
    private int currentPhotoId = -1;
    private int countProducedNotifications = 0;
    private int countNotificationsCurrentWord = 0;
    /**
     * Compared as exact text, so it only counts as solved today when the bonus puzzle's date is in
     * the same yyyy-MM-dd form used by isBonusFromTodaySolved.
     */
    private String solvedBonusDate;

    /**
     * The four index lists go to storage as comma-joined strings in updateGameStorage and are
     * parsed back from those strings in createFromStorage.
     */
    private ArrayList<Integer> deleteJokerIndices = new ArrayList<Integer>();
    private ArrayList<Integer> showJokerIndices = new ArrayList<Integer>();
    private ArrayList<Integer> deleteJokerBonusIndices = new ArrayList<Integer>();
    private ArrayList<Integer> showJokerBonusIndices = new ArrayList<Integer>();

    private String generatedKeys;
    private String generatedBonusKeys;
    private Puzzle bonusPuzzle;

    // is not serialized
    private transient GameStateStorage gameStateStorage;

    /**
     * Private so instances come only from deserialize or createFromStorage, both of which attach
     * the storage that serialize needs.
     */
    private GameState() {
    }

    public static void setLastPoolId(int poolId) {
        poolLast = poolId;
    }

    public static int getLastPoolId() {
        return poolLast;
    }

    /**
     * Clears only the state of the current word; coins, level, pool, the notification total and
     * every bonus field survive, and resetBonus clears the bonus side.
     */
    public void reset() {
        currentPhotoId = -1;
        nDeleteJokersUsed = 0;
        countNotificationsCurrentWord = 0;
        deleteJokerIndices = new ArrayList<Integer>();
        showJokerIndices = new ArrayList<Integer>();
        generatedKeys = "";
    }

    public Puzzle getBonusPuzzle() {
        return bonusPuzzle;
    }

    public void setBonusPuzzle(Puzzle puzzle) {
        bonusPuzzle = puzzle;
    }

    public boolean isBonusFromTodaySolved() {
        // Today is formatted in the device's default time zone with Locale.US, so the digits are
        // ASCII and match a stored yyyy-MM-dd string.
        return solvedBonusDate != null
                && solvedBonusDate.equals(new SimpleDateFormat(
                "yyyy-MM-dd", Locale.US).format(new Date()));
    }

    public boolean isBonusFromDateSolved(String date) {
        return solvedBonusDate != null && solvedBonusDate.equals(date);
    }

    /**
     * Requires a bonus puzzle to be set; after resetBonus it is null.
     */
    public void solveBonus() {
        solvedBonusDate = bonusPuzzle.getDate();
    }

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int getCurrentPhotoId() {
        return currentPhotoId;
    }

    public void setCurrentPhotoId(int currentPhotoId) {
        this.currentPhotoId = currentPhotoId;
    }

    public int getCountProducedNotifications() {
        return countProducedNotifications;
    }

    public void incrementCountProducedNotifications() {
        countProducedNotifications++;
    }

    public int getCountNotificationsCurrentWord() {
        return countNotificationsCurrentWord;
    }

    public void setCountNotificationsCurrentWord(int count) {
        countNotificationsCurrentWord = count;
    }

    public ArrayList<Integer> getDeleteJokerIndices() {
        return deleteJokerIndices;
    }

    public String getGeneratedKeys() {
        return generatedKeys;
    }

    public void setGeneratedKeys(String keys) {
        this.generatedKeys = keys;
    }

    public String getGeneratedBonusKeys() {
        return generatedBonusKeys;
    }

    public void setGeneratedBonusKeys(String bonusKeys) {
        this.generatedBonusKeys = bonusKeys;
    }

    public int getCountDeleteJokersUsed() {
        return nDeleteJokersUsed;
    }

    public void setCountDeleteJokersUsed(int usedDeleteJoker) {
        nDeleteJokersUsed = usedDeleteJoker;
    }

    public ArrayList<Integer> getShowJokerIndices() {
        return showJokerIndices;
    }

    public int getCountDeleteJokersBonusUsed() {
        return nDeleteJokersBonusUsed;
    }

    public void setCountDeleteJokersBonusUsed(int used) {
        nDeleteJokersBonusUsed = used;
    }

    public ArrayList<Integer> getDeleteJokerBonusIndices() {
        return deleteJokerBonusIndices;
    }

    public ArrayList<Integer> getShowJokerBonusIndices() {
        return showJokerBonusIndices;
    }

    public void resetBonus() {
        bonusPuzzle = null;
        // Uses "" instead of null, which makes isBonusFromTodaySolved false just as null would.
        solvedBonusDate = "";
        deleteJokerBonusIndices = new ArrayList<Integer>();
        showJokerBonusIndices = new ArrayList<Integer>();
        nDeleteJokersBonusUsed = 0;
        generatedBonusKeys = "";
    }

    /**
     * Storage is updated before the file write, so it holds the fallback copy even when the write
     * fails; write errors are only logged.
     */
    public void serialize(Context context) {
        updateGameStorage();
        try (BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(context.openFileOutput(
                        FILENAME_STATE, Context.MODE_PRIVATE)))) {
            // Gson skips the transient storage and the static pool id, so neither is part of the
            // saved JSON.
            bw.write(new Gson().toJson(this));
        } catch (FileNotFoundException e) {
            GLog.e(tag, "", e);
        } catch (IOException e) {
            GLog.e(tag, "", e);
        }
    }

    public static GameState deserialize(Context context, GameStateStorage storage) {
        GameState result = null;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(context.openFileInput(FILENAME_STATE)))) {
            StringBuilder jsonCode = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON parsing tolerates.
            while (null != (line = br.readLine())) {
                jsonCode.append(line);
            }
            result = new Gson().fromJson(jsonCode.toString(), GameState.class);
            // An empty file yields null silently; only non-empty text that parses to null is
            // reported before falling back.
            if (result == null && jsonCode.toString().length() > 0) {
                Crashlytics.log("JSON: " + jsonCode.toString());
                Crashlytics.logException(new IllegalStateException("Could not deserialize JSON code"));
            }
            if (result != null) {
                result.gameStateStorage = storage;
            } else {
                result = createFromStorage(storage);
            }
        } catch (Exception e) {
            // Any exception, including a missing file on first launch or malformed JSON, ends in a
            // state rebuilt from storage.
            GLog.d("GameState", "", e);
            result = createFromStorage(storage);
        }
        return result;
    }

    /**
     * Mirrors coins, photo id, key strings, all four index lists, bonus puzzle and solved date;
     * null strings become "", and a list such as [3, 7] is joined to "3,7". Level, pool id, hint
     * counts and notification counters are not written here.
     */
    private void updateGameStorage() {
        gameStateStorage.updateCoins(coins);
        gameStateStorage.updateCurrentPhotoId(currentPhotoId);
        gameStateStorage.updateGeneratedKeys(generatedKeys == null ? "" : generatedKeys);
        gameStateStorage.updateBonusGeneratedKeys(generatedBonusKeys == null ? "" : generatedBonusKeys);
        gameStateStorage.updateJokerIndices(StringUtils.join(deleteJokerIndices, ","), StringUtils.join(showJokerIndices, ","));
        gameStateStorage.updateBonusJokerIndices(StringUtils.join(deleteJokerBonusIndices, ","), StringUtils.join(showJokerBonusIndices, ","));
        gameStateStorage.updateBonusPuzzle(bonusPuzzle);
        gameStateStorage.updateSolvedBonusDate(solvedBonusDate == null ? "" : solvedBonusDate);
    }

    /**
     * Fields not read from storage (pool id, hint counts, notification counters) keep their
     * defaults. Empty segments are skipped, so "" gives an empty list and "3,,7" gives [3, 7]. If
     * parsing throws, lists already filled are kept, later ones stay empty, and the state is still
     * returned.
     */
    private static GameState createFromStorage(GameStateStorage gameStateStorage) {
        GameState result = new GameState();
        result.coins = gameStateStorage.getCoins();
        result.currentPhotoId = gameStateStorage.getCurrentPhotoId();
        result.level = gameStateStorage.getLevel();
        result.generatedKeys = gameStateStorage.getGeneratedKeys();
        result.generatedBonusKeys = gameStateStorage.getBonusGeneratedKeys();
        result.bonusPuzzle = gameStateStorage.getBonusPuzzle();
        result.solvedBonusDate = gameStateStorage.getSolvedBonusDate();
        try {
            String[] deleteJokerIndices = gameStateStorage.getRemoveJokerIndices().split(",");
            for (String i : deleteJokerIndices) {
                if (i.length() != 0) {
                    result.deleteJokerIndices.add(Integer.parseInt(i));
                }
            }
            String[] showJokerIndices = gameStateStorage.getShowJokerIndices().split(",");
            for (String i : showJokerIndices) {
                if (i.length() != 0) {
                    result.showJokerIndices.add(Integer.parseInt(i));
                }
            }
            deleteJokerIndices = gameStateStorage.getBonusRemoveJokerIndices().split(",");
            for (String i : deleteJokerIndices) {
                if (i.length() != 0) {
                    result.deleteJokerBonusIndices.add(Integer.parseInt(i));
                }
            }
            showJokerIndices = gameStateStorage.getBonusShowJokerIndices().split(",");
            for (String i : showJokerIndices) {
                if (i.length() != 0) {
                    result.showJokerBonusIndices.add(Integer.parseInt(i));
                }
            }
        } catch (Exception x) {
            Crashlytics.logException(x);
        }
        result.gameStateStorage = gameStateStorage;
        GLog.d("GameState", "created from storage");
        return result;
    }

    public static GameState recoverFromOldEnglishVersion(Context context, GameStateStorage storage) {
        GameState state = deserialize(context, storage);
        // A state still at level 1 with exactly START_COINS is treated as untouched, raised to 500
        // coins and saved at once; any other state is returned unchanged.
        if (state.level == 1 && state.coins == START_COINS) {
            state.coins = 500;
            state.serialize(context);
        }
        return state;
    }

}
