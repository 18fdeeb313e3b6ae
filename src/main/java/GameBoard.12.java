/*
 * Keeps an 11-row by 7-column staggered grid of cell values and finds groups of equal, linkable
 * neighbours. markMatches uses countMatches to count same-value neighbours of a cell and of each
 * matching neighbour; once a cell has two or more, it gets popTimers 50 and a cluster flag, and
 * markCluster spreads the 50 to its equal neighbours. scanLinks and scanParityLinks count the same
 * way but hand connected cells to markReachable, and linkSpecials ties cells to neighbouring
 * special values through linkedFlags. All these methods share the cells, matchCounts, popTimers
 * and flag grids. Per-level results live in levelRecords, which claimLevelGoal, rateLevel,
 * allLevelsCompleted and overallRating read and update.
 */
import javax.microedition.lcdui.Image;

public class GameBoard extends BaseScreen implements GameController {

	public Assets assets;
	protected byte status = -1;
	public Counter primaryCounter;
	public Counter secondaryCounter;
	public int color = 8135688;
	public Sprite[] sprites;
	public Sprite[] overlaySprites;
	GameState board;
	public Image primaryImage;
	public Image secondaryImage;
	public int progress;
	/**
	 * Cell values indexed as rows 0-10 and columns 0-6; no scan ever counts a neighbour holding
	 * -1, 4, 9, 10, 11, 13, 14 or 15 as a match.
	 */
	protected int[][] cells;
	/**
	 * Number of same-value linkable neighbours found by the last count; markMatches, countMatches
	 * and scanParityLinks reset it first, while scanLinks adds to whatever is already there.
	 */
	public int[][] matchCounts;
	protected int[][] workGrid;
	protected int[][] backupGrid;
	/**
	 * A value of -1 lets isBoardCleared treat the cell as empty whatever its value in cells.
	 */
	public int[][] occupancy;
	public int[][] clusterFlags;
	public int[][] specialCells;
	public Cell2[][] cellGrid;
	/**
	 * claimLevelGoal fires only in mode 0, and linkSpecials pops linked neighbours only in mode 2.
	 */
	public byte mode = 0;
	/**
	 * rateLevel rates a level on turns - 1.
	 */
	public int turns;
	/**
	 * In scanParityLinks and linkSpecials an odd value swaps which pair of diagonals counts as
	 * adjacent; an even value gives the same neighbours as scanLinks.
	 */
	public byte rowParity = 0;
	// column indices into levelRecords
	public int targetColumn = 1;
	public int completedColumn = 2;
	public int bestRatingColumn = 3;
	public int ratingColumn = 4;
	/**
	 * One row per level; claimLevelGoal sets column 0 to 1 so that a level's goal is claimed once
	 * only.
	 */
	public int[][] levelRecords;
	public int currentLevel;
	public boolean goalReached;
	/**
	 * Cells marked for removal are set to 50.
	 */
	public int[][] popTimers;
	/**
	 * Indexed by (10 - row) * 7 + column, so it needs 77 slots; a 1 means linkSpecials has already
	 * linked that special cell.
	 */
	public int[] linkedFlags;

	/**
	 * Returns true only on the first call where progress equals the level's target in mode 0,
	 * because column 0 then stays at 1.
	 */
	public boolean claimLevelGoal() {
		if (levelRecords[currentLevel][targetColumn] == progress && levelRecords[currentLevel][0] == 0 && mode == 0) {
			levelRecords[currentLevel][0] = 1;
			goalReached = true;
			return true;
		}
		return false;
	}

	public boolean allLevelsCompleted() {
		int i = 0;

		// The first record whose completedColumn is not 1 ends the scan with false.
		for (int myInt = 0; myInt < levelRecords.length; myInt++) {

			if (levelRecords[myInt][completedColumn] != 1) {
				i = 0;
				return false;
			}

			i++;

			if (i == levelRecords.length - 1) {
				i = 0;
				return true;
			}
		}
		return false;
	}

	public int overallRating() {
		int i = 0;
		// Each level adds points by its best rating: 0 gives 1, 1 gives 2, 2 gives 3, and any
		// other value adds nothing.
		for (int myInt = 0; myInt < levelRecords.length; myInt++) {
			if (levelRecords[myInt][bestRatingColumn] == 0)
				i++;
			else if (levelRecords[myInt][bestRatingColumn] == 1)
				i += 2;
			else if (levelRecords[myInt][bestRatingColumn] == 2)
				i += 3;
		}

		// For example, 12 levels all at best rating 1 score 24 and return 1, while 15 levels at
		// rating 2 score 45 and return 2.
		if (i >= 24 && i < 45)
			return 1;

		if (i >= 45)
			return 2;

		return 0;
	}

	/**
	 * Compares turns - 1 with the two thresholds of level h: at or below the first gives 2, at or
	 * below the second gives 1, above gives 0. Thresholds 10 and 20 with turns 15 give j = 14 and
	 * rating 1.
	 */
	public int rateLevel(int h) {
		int i = 0;
		int j = turns - 1;

		if (j <= RATING_THRESHOLDS[h][0])
			i = 2;
		else if (j > RATING_THRESHOLDS[h][0] && j <= RATING_THRESHOLDS[h][1])
			i = 1;
		else if (j > RATING_THRESHOLDS[h][1])
			i = 0;

		// Only a rating better than the stored best is written to ratingColumn and announced;
		// otherwise ratingColumn repeats the best. The fresh rating is returned either way, and
		// bestRatingColumn is not changed here.
		if (i > levelRecords[h][bestRatingColumn]) {
			levelRecords[h][ratingColumn] = i;
			board.showNotice((byte) 0, NOTICES[board.noticeIndex]);
		} else {
			levelRecords[h][ratingColumn] = levelRecords[h][bestRatingColumn];
		}

		return i;
	}

	/**
	 * Visits the six staggered-grid neighbours of (j,k): the 3x3 block minus the centre, minus the
	 * two right diagonals for even j or the two left diagonals for odd j. It adds one for each
	 * same-value neighbour where canLink holds for both cells. It does not reset the count, and
	 * once the count is positive it calls markReachable after every remaining neighbour it
	 * examines.
	 */
	public void scanLinks(int j, int k, int index) {
		for (int i = j - 1; i <= j + 1; i++) {
			for (int kk = k - 1; kk <= k + 1; kk++) {
				// Because j != 11 is tested first, short-circuiting means cells[11] is never read.
				// A centre value from the listed set, the centre itself, or a non-adjacent
				// diagonal skips the iteration.
				if (!(j != 11

						&& cells[j][k] != -1 && cells[j][k] != 9 && cells[j][k] != 10

						&& cells[j][k] != 11

						&& cells[j][k] != 15 && cells[j][k] != 14 && cells[j][k] != 4

						&& cells[j][k] != 16 && cells[j][k] != 17 && cells[j][k] != 19

						&& cells[j][k] != 18 && cells[j][k] != 21 && cells[j][k] != 22

						&& cells[j][k] != 23 && (i != j || kk != k)

						&& (j % 2 != 0 || (i != j - 1 || kk != k + 1) && (i != j + 1 || kk != k + 1))

						&& (j % 2 == 0 || (i != j - 1 || kk != k - 1) && (i != j + 1 || kk != k - 1)))) {
					continue;
				}

				// Neighbours outside rows 0-10 and columns 0-6 are dropped before cells is indexed
				// with them.
				if (i > 10) {
					continue;
				}

				if (i < 0) {
					continue;
				}

				if (kk < 0) {
					continue;
				}

				if (kk > 6) {
					continue;
				}

				if (cells[i][kk] == -1) {
					continue;
				} else if (cells[i][kk] == 9) {
					continue;
				} else if (cells[i][kk] == 10) {
					continue;
				} else if (cells[i][kk] == 11) {
					continue;

				} else if (cells[i][kk] == 4) {
					continue;
				} else if (cells[i][kk] == 13) {
					continue;
				} else if (cells[i][kk] == 15) {
					continue;
				} else if (cells[i][kk] == 14) {
					continue;
				}

				if (cells[j][k] == cells[i][kk] && canLink(j, k)
						&& canLink(i, kk)) {
					matchCounts[j][k] = matchCounts[j][k] + 1;
				}

				if (matchCounts[j][k] > 0) {
					markReachable(j, k, index);
				}
			}
		}
	}

	/**
	 * Counts matches of (j,k) afresh and recounts each matching neighbour. With three equal cells
	 * A-B-C in a line, markMatches on A finds B, countMatches gives B a count of 2 (A and C), so B
	 * is popped and markCluster sets 50 on A and C.
	 */
	public void markMatches(int j, int k, int index) {
		matchCounts[j][k] = 0;
		for (int i = j - 1; i <= j + 1; i++) {
			for (int kk = k - 1; kk <= k + 1; kk++) {
				// Same neighbour set as scanLinks, but neighbours holding 16-19 or 21-23 are
				// skipped as well.
				if (!(j != 11

						&& cells[j][k] != -1 && cells[j][k] != 9 && cells[j][k] != 10

						&& cells[j][k] != 11

						&& cells[j][k] != 15 && cells[j][k] != 14 && cells[j][k] != 4

						&& cells[j][k] != 16 && cells[j][k] != 17 && cells[j][k] != 19

						&& cells[j][k] != 18 && cells[j][k] != 21 && cells[j][k] != 22

						&& cells[j][k] != 23 && cells[j][k] != 4 && (i != j || kk != k)

						&& (j % 2 != 0 || (i != j - 1 || kk != k + 1) && (i != j + 1 || kk != k + 1))

						&& (j % 2 == 0 || (i != j - 1 || kk != k - 1) && (i != j + 1 || kk != k - 1)))) {
					continue;
				}

				if (i > 10) {
					continue;
				}

				if (i < 0) {
					continue;
				}

				if (kk < 0) {
					continue;
				}

				if (kk > 6) {
					continue;
				}

				if (cells[i][kk] == -1) {
					continue;
				} else if (cells[i][kk] == 9) {
					continue;
				} else if (cells[i][kk] == 10) {
					continue;
				} else if (cells[i][kk] == 11) {
					continue;
				} else if (cells[i][kk] == 4) {
					continue;
				} else if (cells[i][kk] == 13) {
					continue;
				} else if (cells[i][kk] == 15) {
					continue;
				} else if (cells[i][kk] == 14) {
					continue;
				} else if (cells[i][kk] == 4) {
					continue;
				} else if (cells[i][kk] == 16) {
					continue;
				} else if (cells[i][kk] == 17) {
					continue;
				} else if (cells[i][kk] == 19) {
					continue;
				} else if (cells[i][kk] == 18) {
					continue;
				} else if (cells[i][kk] == 21) {
					continue;
				} else if (cells[i][kk] == 22) {
					continue;
				} else if (cells[i][kk] == 23) {
					continue;
				}

				if (cells[j][k] == cells[i][kk] && canLink(j, k) && canLink(i, kk)) {
					// Flat index that maps row 10 to 0-6 and row 0 to 70-76; i = 9, kk = 3 gives
					// 10.
					int rc = (10 - i) * 7 + kk;
					matchCounts[j][k] = matchCounts[j][k] + 1;
					// The neighbour's count is rebuilt from zero before it is tested, so a value
					// left from an earlier pass cannot trigger a pop.
					countMatches(i, kk, rc);
					if (matchCounts[i][kk] >= 2) {
						popTimers[j][k] = 50;
						clusterFlags[j][k] = 1;
						popTimers[i][kk] = 50;
						markCluster(i, kk, rc);
						clusterFlags[i][kk] = 1;

					}
				}

				// Checked after every neighbour, so once (j,k) reaches 2 it is marked again on
				// each remaining iteration.
				if (matchCounts[j][k] >= 2) {
					popTimers[j][k] = 50;
					markCluster(j, k, index);
					clusterFlags[j][k] = 1;
				}
			}
		}
	}

	/**
	 * Only recounts matchCounts[j][k], with the same filters as markMatches, and marks nothing.
	 */
	public void countMatches(int j, int k, int index) {
		matchCounts[j][k] = 0;
		for (int i = j - 1; i <= j + 1; i++) {
			for (int kk = k - 1; kk <= k + 1; kk++) {
				if (!(j != 11

						&& cells[j][k] != -1 && cells[j][k] != 9 && cells[j][k] != 10

						&& cells[j][k] != 11

						&& cells[j][k] != 15 && cells[j][k] != 14 && cells[j][k] != 4

						&& cells[j][k] != 16 && cells[j][k] != 17 && cells[j][k] != 19

						&& cells[j][k] != 18 && cells[j][k] != 21 && cells[j][k] != 22

						&& cells[j][k] != 23 && cells[j][k] != 4 && (i != j || kk != k)

						&& (j % 2 != 0 || (i != j - 1 || kk != k + 1) && (i != j + 1 || kk != k + 1))

						&& (j % 2 == 0 || (i != j - 1 || kk != k - 1) && (i != j + 1 || kk != k - 1)))) {
					continue;
				}

				if (i > 10) {
					continue;
				}

				if (i < 0) {
					continue;
				}

				if (kk < 0) {
					continue;
				}

				if (kk > 6) {
					continue;
				}

				if (cells[i][kk] == -1) {
					continue;
				} else if (cells[i][kk] == 9) {
					continue;
				} else if (cells[i][kk] == 10) {
					continue;
				} else if (cells[i][kk] == 11) {
					continue;
				} else if (cells[i][kk] == 4) {
					continue;
				} else if (cells[i][kk] == 13) {
					continue;
				} else if (cells[i][kk] == 15) {
					continue;
				} else if (cells[i][kk] == 14) {
					continue;
				} else if (cells[i][kk] == 4) {
					continue;
				} else if (cells[i][kk] == 16) {
					continue;
				} else if (cells[i][kk] == 17) {
					continue;
				} else if (cells[i][kk] == 19) {
					continue;
				} else if (cells[i][kk] == 18) {
					continue;
				} else if (cells[i][kk] == 21) {
					continue;
				} else if (cells[i][kk] == 22) {
					continue;
				} else if (cells[i][kk] == 23) {
					continue;
				}

				if (cells[j][k] == cells[i][kk] && canLink(j, k) && canLink(i, kk)) {
					matchCounts[j][k] = matchCounts[j][k] + 1;
				}
			}
		}
	}

	/**
	 * Marks only direct neighbours and does not recurse: left and right, plus (j±1,k) and
	 * (j±1,k+1) for odd j, or (j±1,k-1) and (j±1,k) for even j. A cell gets 50 only if its value
	 * equals the centre's and is at most 7.
	 */
	public void markCluster(int j, int k, int index) {
		// Nothing is marked unless isOccupied accepts the centre cell.
		if (isOccupied(j, k)) {
			if (popTimers[j][k] != 50 && cells[j][k] <= 7)
				popTimers[j][k] = 50;

			if (k > 0 && cells[j][k] == cells[j][k - 1] && cells[j][k - 1] <= 7) {
				if (popTimers[j][k - 1] != 50) {
					popTimers[j][k - 1] = 50;
				}
			}
			if (k < 6 && cells[j][k] == cells[j][k + 1] && cells[j][k + 1] <= 7) {
				if (popTimers[j][k + 1] != 50) {
					popTimers[j][k + 1] = 50;
				}
			}
			if (j % 2 != 0) {
				if (j > 0 && cells[j][k] == cells[j - 1][k] && cells[j - 1][k] <= 7) {
					if (popTimers[j - 1][k] != 50) {
						popTimers[j - 1][k] = 50;
					}
				}
				if (j > 0 && k < 6 && cells[j][k] == cells[j - 1][k + 1]
						&& cells[j - 1][k + 1] <= 7) {
					if (popTimers[j - 1][k + 1] != 50) {
						popTimers[j - 1][k + 1] = 50;
					}
				}
				if (j < 10 && cells[j][k] == cells[j + 1][k] && cells[j + 1][k] <= 7) {
					if (popTimers[j + 1][k] != 50) {
						popTimers[j + 1][k] = 50;
					}
				}
				if (j < 10 && k < 6 && cells[j][k] == cells[j + 1][k + 1]
						&& cells[j + 1][k + 1] <= 7) {
					if (popTimers[j + 1][k + 1] != 50) {
						popTimers[j + 1][k + 1] = 50;
					}
				}
			}

			if (j % 2 == 0) {
				if (j > 0 && k > 0 && cells[j][k] == cells[j - 1][k - 1]
						&& cells[j - 1][k - 1] <= 7) {

					if (popTimers[j - 1][k - 1] != 50) {
						popTimers[j - 1][k - 1] = 50;
					}
				}
				if (j > 0 && cells[j][k] == cells[j - 1][k] && cells[j - 1][k] <= 7) {
					if (popTimers[j - 1][k] != 50) {
						popTimers[j - 1][k] = 50;
					}
				}
				if (j < 10 && k > 0 && cells[j][k] == cells[j + 1][k - 1]
						&& cells[j + 1][k - 1] <= 7) {
					if (popTimers[j + 1][k - 1] != 50) {
						popTimers[j + 1][k - 1] = 50;
					}
				}
				if (j < 10 && cells[j][k] == cells[j + 1][k] && cells[j + 1][k] <= 7) {
					if (popTimers[j + 1][k] != 50) {
						popTimers[j + 1][k] = 50;
					}
				}
				if (j == 10) {
					if (popTimers[j][k] != 50 && cells[j][k] <= 7) {
						popTimers[j][k] = 50;
					}

				}
			}
		}
	}

	/**
	 * True when every cell either holds 4, 9, 10, 11, 13 or 14 or has occupancy -1; all 77 cells
	 * are scanned without stopping early.
	 */
	public boolean isBoardCleared() {
		boolean bool = true;
		for (int myInt = 10; myInt >= 0; myInt--) {

			for (int myInt2 = 0; myInt2 < 7; myInt2++) {

				if (cells[myInt][myInt2] != 9 && cells[myInt][myInt2] != 13
						&& cells[myInt][myInt2] != 10 && cells[myInt][myInt2] != 11
						&& cells[myInt][myInt2] != 14 && cells[myInt][myInt2] != 4
						&& occupancy[myInt][myInt2] != -1) {
					bool = false;
				}
			}
		}

		return bool;

	}

	/**
	 * Like scanLinks, but the count is reset first and markReachable is called only once the count
	 * reaches 2. The neighbour set depends on rowParity as well as on j.
	 */
	public void scanParityLinks(int j, int k, int index) {
		matchCounts[j][k] = 0;

		for (int i = j - 1; i <= j + 1; i++) {

			for (int kk = k - 1; kk <= k + 1; kk++) {

				// The centre's value is checked on every iteration, so a centre holding one of
				// these values never counts anything.
				if (cells[j][k] == -1) {
					continue;
				} else if (cells[j][k] == 9) {
					continue;
				} else if (cells[j][k] == 10) {
					continue;
				} else if (cells[j][k] == 11) {
					continue;

				} else if (cells[j][k] == 15) {
					continue;
				} else if (cells[j][k] == 14) {
					continue;
				} else if (cells[j][k] == 4) {
					continue;
				} else if (cells[j][k] == 16) {
					continue;
				} else if (cells[j][k] == 17) {
					continue;
				} else if (cells[j][k] == 19) {
					continue;
				} else if (cells[j][k] == 18) {
					continue;
				} else if (cells[j][k] == 21) {
					continue;
				} else if (cells[j][k] == 22) {
					continue;
				} else if (cells[j][k] == 23) {
					continue;
				}

				if ((i == j) && (kk == k)) {
					continue;
				}

				// skip the two diagonal neighbours that are not adjacent in the staggered grid
				if (rowParity % 2 == 0) {
					if (j % 2 == 0) {
						if ((i == j - 1) && (kk == k + 1)) {
							continue;
						}
						if ((i == j + 1) && (kk == k + 1)) {
							continue;
						}
					} else if (j % 2 != 0) {
						if ((i == j - 1) && (kk == k - 1)) {
							continue;
						}
						if ((i == j + 1) && (kk == k - 1)) {
							continue;
						}

					}
				} else if (rowParity % 2 != 0) {

					// With odd rowParity the excluded diagonals swap sides: even j now drops
					// (j-1,k-1) and (j+1,k-1).
					if (j % 2 == 0) {
						if ((i == j - 1) && (kk == k - 1)) {
							continue;
						}
						if ((i == j + 1) && (kk == k - 1)) {
							continue;
						}
					} else if (j % 2 != 0) {
						if ((i == j - 1) && (kk == k + 1)) {
							continue;
						}
						if ((i == j + 1) && (kk == k + 1)) {
							continue;
						}
					}
				}

				if (i > 10) {
					continue;
				}

				if (i < 0) {
					continue;
				}

				if (kk < 0) {
					continue;
				}

				if (kk > 6) {
					continue;
				}

				if (cells[i][kk] == -1) {
					continue;
				} else if (cells[i][kk] == 9) {
					continue;
				} else if (cells[i][kk] == 10) {
					continue;
				} else if (cells[i][kk] == 11) {
					continue;
				} else if (cells[i][kk] == 4) {
					continue;
				} else if (cells[i][kk] == 13) {
					continue;
				} else if (cells[i][kk] == 15) {
					continue;
				} else if (cells[i][kk] == 14) {
					continue;
				}

				if (cells[i][kk] == cells[j][k] && canLink(j, k)
						&& canLink(i, kk)) {
					matchCounts[j][k] = matchCounts[j][k] + 1;
				}

				if (matchCounts[j][k] >= 2) {
					markReachable(j, k, index);
				}

			}
		}
	}

	/**
	 * Links (j,k) to each adjacent neighbour holding a special value (16-19 or 21-23). The
	 * neighbour set follows the same rowParity rule as scanParityLinks, and the centre is skipped
	 * only when it holds -1 or 9.
	 */
	public void linkSpecials(int j, int k) {

		int i = -1;

		for (int row = j - 1; row <= j + 1; row++) {

			for (int kk = k - 1; kk <= k + 1; kk++) {

				if (cells[j][k] == -1) {
					continue;
				} else if (cells[j][k] == 9) {
					continue;
				}

				if ((row == j) && (kk == k)) {
					continue;
				}

				if ((rowParity % 2) == 0) {
					if (j % 2 == 0) {
						if ((row == j - 1) && (kk == k + 1)) {
							continue;

						}

						if ((row == j + 1) && (kk == k + 1)) {
							continue;
						}

					} else if (j % 2 != 0) {
						if ((row == j - 1) && (kk == k - 1)) {
							continue;
						}

						if ((row == j + 1) && (kk == k - 1)) {
							continue;
						}
					}
				} else if (rowParity % 2 != 0) {
					if (j % 2 == 0) {
						if ((row == j - 1) && (kk == k - 1)) {
							continue;
						}

						if ((row == j + 1) && (kk == k - 1)) {
							continue;
						}
					} else if (j % 2 != 0) {
						if ((row == j - 1) && (kk == k + 1)) {
							continue;
						}

						if ((row == j + 1) && (kk == k + 1)) {
							continue;
						}
					}
				}

				if (row > 10) {
					continue;
				}

				if (row < 0) {
					continue;
				}

				if (kk < 0) {
					continue;
				}

				if (kk > 6) {
					continue;
				}

				if (cells[row][kk] != 16 && cells[row][kk] != 18 && cells[row][kk] != 17
						&& cells[row][kk] != 19 && cells[row][kk] != 21 && cells[row][kk] != 23
						&& cells[row][kk] != 22) {
					continue;
				}

				// Same flat index as rc in markMatches, so row 10 column 0 gives 0 and row 0
				// column 6 gives 76.
				i = (10 - row) * 7 + kk;

				// Each special neighbour is linked at most once, and never when specialCells[j][k]
				// already holds a special value.
				if (i != -1 && linkedFlags[i] != 1
						&& specialCells[j][k] != 16 && specialCells[j][k] != 18 && specialCells[j][k] != 17
						&& specialCells[j][k] != 19 && specialCells[j][k] != 21
						&& specialCells[j][k] != 22 && specialCells[j][k] != 23) {
					// setCellState gets 2 for the centre on every new link.
					setCellState(j, k, 2);
					linkedFlags[i] = 1;
					if (mode == 2) {
						popTimers[row][kk] = 50;
						clusterFlags[row][kk] = 0;
					}

					if ((cells[j][k] == 16 || cells[j][k] == 18 || cells[j][k] == 17
							|| cells[j][k] == 19 || cells[j][k] == 22 || cells[j][k] == 21
							|| cells[j][k] == 23) && linkedFlags[i] == 1) {
						// The image index is offset by the centre's own special value: a centre
						// holding 18 gives 183 + 2 = 185. cellGrid[0] is read up to index 10 + 76
						// = 86.
						cellGrid[0][10 + i].setImageIndex(183 + (cells[j][k] - 16));
						if (mode == 2) {
							popTimers[row][kk] = 50;
							clusterFlags[row][kk] = 0;
						}
					}
				}

			}
		}
	}
}
