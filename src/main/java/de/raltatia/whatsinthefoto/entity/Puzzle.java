package de.raltatia.whatsinthefoto.entity;

import java.util.Arrays;

/**
 * One puzzle as read by Gson: four photos, one word. Photo n of puzzle id is "_id_n.jpg".
 */
public class Puzzle {

	private int id;
	private String solution;
	/** The word as shown after solving, e.g. "ICE CREAM" for "ICECREAM"; may be absent. */
	private String mergedSolution;
	private int poolId;
	/** yyyy-MM-dd, bonus puzzles only. */
	private String date;
	/** One for all four photos, used when copyrights is absent. */
	private String copyright;
	private String[] copyrights;

	public int getId() {
		return id;
	}

	public String getSolution() {
		return solution;
	}

	public String getMergedSolution() {
		return mergedSolution;
	}

	public int getPoolId() {
		return poolId;
	}

	public String getDate() {
		return date;
	}

	/**
	 * One per photo.
	 */
	public String[] getCopyrights() {
		return copyrights;
	}

	/**
	 * Fills the per-photo copyrights from the single copyright when the JSON gave no list.
	 */
	public void mergeCopyrights() {
		if (copyrights == null) {
			copyrights = new String[4];
			Arrays.fill(copyrights, copyright);
		}
	}
}
