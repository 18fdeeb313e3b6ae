/*
 * Runs three per-frame steps for a board screen: a black fade that swaps levels, a random pick of
 * the next piece weighted by level and stage, and a drop step for a piece state machine.
 * updateFade is driven by cycleState (2 fades out, 3 fades in, 4 marks the end) and raises
 * gameState.stage, which chooseNextPiece reads to make special pieces rarer. dropPiece reads
 * aimState, row, column, kind and action, and writes the tile of cells[0][90]. When the piece
 * stops, it moves aimState to 6 or 8.
 */
import javax.microedition.lcdui.Graphics;

public class GameBoard extends BaseScreen implements GameController {
	public Session session;
	protected byte mode = -1;
	public int backgroundColor = 8135688;
	
	public Sprite items[];
	
	GameState gameState;
	
	protected int cellFlags[][], altGrid[][];
	public Cell2 cells[][];
	public Graphics graphics;
	
	int level = 4;
	
	public byte kind = 0;
	public int column = -1, action = -1, pieceX = 0, pieceY = 0;
	
	public byte aimState = 0, column2 = -1;
	public int row = 1;
	
	public int currentColor = -1;
	public int cellIds = -1;
	
	public static int bgIndex;
	
	public int holdCount, cellCount;
	/**
	 * Amount passed to fillArea for the black overlay; updateFade moves it in steps of 10 between
	 * 0 and 250.
	 */
	public int fade;
	
	/**
	 * Chooses which row parity makes dropPiece shift column2 left, so alternate rows can be
	 * offset.
	 */
	public byte rowParity = 0;
	public byte cycleState;

	/** Fades out, switches to the next level and fades back in. */
	public void updateFade() {
		graphics.setColor(0);
		fillArea(graphics, 0, 0, getWidth(), getHeight(), fade);
		// The overlay is drawn on every call, but fade only changes in states 2 and 3; any other
		// state leaves it as it is.
		if (cycleState == 2) {
			if (fade >= 250) {
				fade = 250;
				cycleState = 3;
				
				// The stage rises once per fade-out, and that feeds the stage bands in
				// chooseNextPiece.
				gameState.stage++;
				return;
			}
			
			fade += 10;
			
			// This is an exact match, so the level reload runs only if fade began at a multiple of
			// 10: from 0, the reload comes on the 24th call and the switch to state 3 on the 26th.
			if (fade == 240) {
				gameState.frameSprite = null;
				gameState.titleSprite = null;
				gameState.overlaySprite = null;
				// level3 cycles 0, 1, 2, 3, 4, then back to 0.
				if (gameState.level3 < 4) {
					gameState.level3++;
				} else {
					gameState.level3 = 0;
				}
				gameState.reloadLevel();
			}
		} else if (cycleState == 3) {
			// Fading in mirrors fading out: from 250 it takes 25 steps to reach 0, and one more
			// call to set state 4.
			if (fade > 0) {
				fade -= 10;
			} else {
				cycleState = 4;
				fade = 0;
			}
		}
	}

	/** Picks the next piece; special pieces (12, 15, 14) get rarer as the stage rises. */
	public int chooseNextPiece() {
		int color = -1;
		// The level bands cover every int, so one branch always runs. A normal piece is drawn from
		// randomInRange(0, 7) with 4 moved to 5, so that path never yields 4.
		if (level <= 7) {
			color = randomInRange(0, 7);
			if (color == 4) color++;
		} else if ((level >= 8) && (level < 11)) {
			// In each stage band, the roll must exceed a threshold to give a special piece.
			// Thresholds grow with the stage, for example 18 of 20 at stage 5 and 48 of 50 past
			// stage 20.
			if (gameState.stage <= 5) {
				if (randomInRange(0, 20) <= 18) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else if ((gameState.stage > 5) && (gameState.stage <= 10)) {
				if (randomInRange(0, 25) <= 22) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else if ((gameState.stage > 10) && (gameState.stage <= 15)) {
				if (randomInRange(0, 35) <= 33) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else if ((gameState.stage > 15) && (gameState.stage <= 20)) {
				if (randomInRange(0, 45) <= 44) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			} else {
				if (randomInRange(0, 50) <= 48) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else color = 12;
			}
		} else if ((level >= 11) && (level < 13)) {
			if (gameState.stage <= 5) {
				// Here a high roll is split between 12 and 15; at stage 5 or below, rolls of 17
				// and 18 give 12, and 19 and 20 give 15.
				int color2 = randomInRange(0, 20);
				if (color2 <= 16) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 16) && (color2 <= 18)) {
					color = 12;
				} else if ((color2 > 18) && (color2 <= 20)) {
					color = 15;
				}
			} else if ((gameState.stage > 5) && (gameState.stage <= 10)) {
				int color2 = randomInRange(0, 24);
				if (color2 <= 20) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 20) && (color2 <= 22)) {
					color = 12;
				} else if ((color2 > 22) && (color2 <= 24)) {
					color = 15;
				}
			} else if ((gameState.stage > 10) && (gameState.stage <= 15)) {
				int color2 = randomInRange(0, 30);
				if (color2 <= 28) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 28) && (color2 <= 29)) {
					color = 12;
				} else if ((color2 > 29) && (color2 <= 30)) {
					color = 15;
				}
			} else if ((gameState.stage > 15) && (gameState.stage <= 20)) {
				int color2 = randomInRange(0, 35);
				if (color2 <= 33) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 33) && (color2 <= 34)) {
					color = 12;
				} else if ((color2 > 34) && (color2 <= 35)) {
					color = 15;
				}
			} else {
				int color2 = randomInRange(0, 40);
				if (color2 <= 38) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 38) && (color2 <= 39)) {
					color = 12;
				} else if ((color2 > 39) && (color2 <= 40)) {
					color = 15;
				}
			}
		} else if (level >= 13) {
			if (gameState.stage <= 5) {
				// Three specials share the top of the roll. At stage 5 or below, 18 gives 12, 19
				// gives 15 and 20 gives 14.
				int color2 = randomInRange(0, 20);
				if (color2 <= 17) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 17) && (color2 <= 18)) {
					color = 12;
				} else if ((color2 > 18) && (color2 <= 19)) {
					color = 15;
				} else if ((color2 > 19) && (color2 <= 20)) {
					color = 14;
				}
			} else if ((gameState.stage > 5) && (gameState.stage <= 10)) {
				int color2 = randomInRange(0, 25);
				if (color2 <= 22) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 22) && (color2 <= 23)) {
					color = 12;
				} else if ((color2 > 23) && (color2 <= 24)) {
					color = 15;
				} else if ((color2 > 24) && (color2 <= 25)) {
					color = 14;
				}
			} else if ((gameState.stage > 10) && (gameState.stage <= 15)) {
				int color2 = randomInRange(0, 30);
				if (color2 <= 27) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 27) && (color2 <= 28)) {
					color = 12;
				} else if ((color2 > 28) && (color2 <= 29)) {
					color = 15;
				} else if ((color2 > 29) && (color2 <= 30)) {
					color = 14;
				}
			} else if ((gameState.stage > 15) && (gameState.stage <= 20)) {
				int color2 = randomInRange(0, 35);
				if (color2 <= 32) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 32) && (color2 <= 33)) {
					color = 12;
				} else if ((color2 > 33) && (color2 <= 34)) {
					color = 15;
				} else if ((color2 > 34) && (color2 <= 35)) {
					color = 14;
				}
			} else {
				int color2 = randomInRange(0, 40);
				if (color2 <= 37) {
					color = randomInRange(0, 7);
					if (color == 4) color++;
				} else if ((color2 > 37) && (color2 <= 38)) {
					color = 12;
				} else if ((color2 > 38) && (color2 <= 39)) {
					color = 15;
				} else if ((color2 > 39) && (color2 <= 40)) {
					color = 14;
				}
			}
		}
		return color;
	}

	public boolean dropPiece() {
		boolean changed = false;
		if (aimState == 4) {
			// The piece may advance only while row is below 10 and both checks accept the id one
			// row further down at column.
			if ((row < 10) && gameState.bgCells[0][0].canPlace(gameState.cellIds[row+1][column]) && gameState.cellCounts[0][0].canPlace(gameState.cellIds[row+1][column])) {
				if ((action == 15) || (action == 12)) {
					if (action == 12) cells[0][90].setTile(12);
					else cells[0][90].setTile(15);
				} else {
					// Normal pieces use one of two tile ranges set by kind; for example, action 3
					// shows tile 135 when kind is nonzero and 111 when kind is 0.
					if (kind != 0) cells[0][90].setTile(132 + action);
					else cells[0][90].setTile(108 + action);
				}
				// Shifts column2 left on rows whose parity differs from rowParity, but only for
				// nonzero kind.
				if (rowParity % 2 == 0) {
					if ((row % 2 != 0) && (kind != 0)) column2 -= 1;
				} else if ((row % 2 == 0) && (kind != 0)) column2 -= 1;
				changed = true;
			} else {
				// Blocked: the piece stops at state 6. The tile is refreshed only for kind 1 to
				// 13, and both branches set the same tiles.
				aimState = 6;
				if ((kind > 0) && (kind < 13)) {
					if ((action == 15) || (action == 12)) {
						if (action == 12) cells[0][90].setTile(12);
						else cells[0][90].setTile(15);
					} else cells[0][90].setTile(132 + action);
				} else if (kind == 13) {
					if ((action == 15) || (action == 12)) {
						if (action == 12) cells[0][90].setTile(12);
						else cells[0][90].setTile(15);
					} else cells[0][90].setTile(132 + action);
				}
			}
		} else if (aimState == 5) {
			if (action == 15) {
				cells[0][90].setTile(157);
				sendKey(8);
				aimState = 6;
			} else if (action == 12) {
				cells[0][90].setTile(158);
				aimState = 6;
			} else if ((gameState.lastKey == 18) && (gameState.currentColor == 0)) {
				holdCount = pieceX;
				cellCount = pieceY;
				cells[0][90].setTile(168);
				aimState = 6;
			} else {
				aimState = 8;
			}
		}
		// True only when the state-4 check let the piece advance.
		return changed;
	}
}
