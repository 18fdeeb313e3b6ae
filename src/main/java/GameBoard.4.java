/*
 * Draws one frame of a bubble-shooting game board and picks the colour of the next bubble to
 * shoot. drawGame is the per-frame entry point. It paints the background, launcher, board and
 * overlay, then runs the intro countdown, the script and the border, and finally a black fade
 * whose level lives in fadeLevel. The theme group used by the border, background and gauge comes
 * from level / 5 when mode is 0, from mode2 in threes when mode is 1, and from myGameState.theme
 * when mode is 2. board is the model: pickNextColor and isBubbleAt read it, and the fade restore
 * rebuilds it from snapshot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard extends BaseScreen implements GameController {

	public Assets panel;
	protected byte pendingState = -1;
	public Counter cursor;
	public Counter hover;

	public int backgroundColor = 8135688;

	public Actor[] actors;
	public Actor[] overlayActors;
	GameState myGameState;
	public Image logo;
	public int level;
	public int mode2 = 0;

	// the playing field: 11 rows of 7 cells, -1 means empty
	protected int[][] board;
	/**
	 * Copy of board that the nextState 2 fade writes back, cell by cell, into board and
	 * displayBoard.
	 */
	protected int[][] snapshot;
	public int[][] displayBoard;

	public Cell2[][] cells;
	public static Cell2 cannon;
	public static Cell2[] items;
	public static Cell2[] ringCells;

	public byte mode = 0;
	int frameCounter = 0;
	byte nextState;
	public byte state;
	boolean showBanner;
	byte bannerStep = 0;
	public boolean showGuide;
	byte dropMode;
	public boolean canFire;
	public byte nextMode;
	/**
	 * Black overlay alpha, moved in steps of 25 between 0 and 250 by the two fade branches of
	 * drawGame.
	 */
	int fadeLevel = 0;

	public int gaugeBaseY = 242;
	public int launcherX = 8;
	public int launcherY = 270;
	public int bannerX = 46;
	/**
	 * Kept three pixels right of bannerX; drawLauncher moves both by the same 11 pixels.
	 */
	public int lineX = bannerX + 3;
	int lastFrame = 0;
	public byte direction = 0;
	public int launchPhase = -1;
	/**
	 * Subtracted from the launcher frame on the way back so that direction retraces its values;
	 * grows by 2 per frame and resets to 3.
	 */
	public int frameOffset = 3;
	public int lineHeight = 238;
	public int animTimer;
	public int launcherBubble = -1;
	public int lastColor = -1;
	public int pointerX = 0;
	public int pointerY = 0;
	public byte pointerState = 0;
	public int bubbleX = -5;
	public int bubbleY = 6;
	public int currentColor = -1;
	/**
	 * The saved* fields are copied back into the live launcher, colour, parity and step values
	 * when the fade reaches 225.
	 */
	public int savedLauncherBubble = -1;
	public int savedColor = -1;
	public int savedRowParity = -1;
	public int savedStepCounter = -1;

	// distinct colours still on the board, used to pick the next bubble
	public int[] colorPool = new int[17];
	public int colorCount = 0;
	public int repeatCount = 0;
	int chosenIndex = -1;
	boolean shotInFlight;
	public byte rowParity = 0;
	public boolean isAnimating;
	boolean justFired;
	String language;

	public void drawGame(Graphics g) {

		drawBackground(g);

		drawLauncher(g);

		drawBoard(g);
		drawOverlay(g);

		// Timer values up to 30 only count up here; from 31 to 99 the intro sheet and one of two
		// messages, picked by introType, are drawn without this method advancing the timer.
		if (myGameState.introTimer <= 30) {
			myGameState.introTimer++;
		} // end of if

		else if (myGameState.introTimer > 30 && myGameState.introTimer < 100) {
			myGameState.introSheet.drawFrame(g, 0, 0, 0, 0);

			int gap = 10;
			// These languages get a gap of 5 instead of 10 between wrapped lines.
			if (language.equals("el") || language.equals("ru") || language.equals("zh-hans")
					|| language.equals("zh-hant"))
				gap = 5;

			if (myGameState.introType == 0) {
				myGameState.drawWrappedText(g, getString(158), 60, 140 - myGameState.textOffset, gap, 80, -1, 0, 2);
			} // end of if

			else if (myGameState.introType == 1) {
				myGameState.drawWrappedText(g, getString(159), 60, 140 - myGameState.textOffset, gap, 80, -1, 0, 2);
			} // end of else if
		} // end of else if

		// Values 100 to 140 show strings 179 to 182 for about ten frames each, and the timer is
		// then held at 141, so tickFall runs on every later frame.
		if (myGameState.introTimer >= 100) {
			if (myGameState.introTimer >= 100 && myGameState.introTimer <= 110) {
				myGameState.drawCenteredText(g, getString(179), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of if

			else if (myGameState.introTimer > 110 && myGameState.introTimer <= 120) {
				myGameState.drawCenteredText(g, getString(180), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of else if

			else if (myGameState.introTimer > 120 && myGameState.introTimer <= 130) {
				myGameState.drawCenteredText(g, getString(181), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of else if

			else if (myGameState.introTimer > 130 && myGameState.introTimer <= 140) {
				myGameState.drawCenteredText(g, getString(182), screenWidth() >> 1, (screenHeight() >> 1) - 45, 65, 1);
			} // end of else if
			else if (myGameState.introTimer == 141) {
				tickFall();
			} // end of else if

			if (myGameState.introTimer <= 140) {
				myGameState.introTimer++;
			} // end of if
			else {

				myGameState.introTimer = 141;

			}

		} // end of if

		runScript();

		drawBorder(g);

		if (showBanner)
			g.drawImage(logo, bannerX, 0, 20);

		// The held bubble is drawn only once animTimer reaches 25 and a colour has been chosen.
		if (animTimer >= 25 && currentColor != -1) {
			myGameState.bubbleSheet.drawFrame(g, currentColor, bubbleX, bubbleY, 0);
		}

		myGameState.paintPanel(g);

		myGameState.update();

		if (nextState == 1) {
			if (fadeLevel > 0) {
				fadeLevel -= 25; // fade-out in steps of 25
				g.setColor(0);
				fillAlphaRect(g, 0, 0, screenWidth(), screenHeight(), fadeLevel);
				return;
			} // end of if

			if (myGameState.introTimer == 100) {
				fadeLevel = 0;

				return;
			} // end of if
		} // end of if

		else if (nextState == 2) {
			// Fading to black: 0, 25, ... 250. The restore below runs on the frame that lands
			// exactly on 225. The next frame reaches 250, and the frame after that switches
			// screenState to 9.
			if (fadeLevel < 250) {
				fadeLevel += 25;

			} // end of if

			else {
				fadeLevel = 250;

				myGameState.screenState = 9;

				state = (byte) myGameState.screenState;

				nextMode = 0;

				isAnimating = false;
				justFired = false;

			} // end of else

			g.setColor(0);
			fillAlphaRect(g, 0, 0, screenWidth(), screenHeight(), fadeLevel);

			// restore the saved board while the screen is nearly dark
			if (fadeLevel == 225) {
				myGameState.gaugeLevel = myGameState.savedGaugeLevel;
				launcherBubble = savedLauncherBubble;
				currentColor = savedColor;
				rowParity = (byte) savedRowParity;
				myGameState.stepCounter = savedStepCounter;

				// Slot 90 of cells row 0 shows the restored launcher bubble; board cells use slots
				// 10 upward.
				cells[0][90].setAnimation(launcherBubble);

				for (int i2 = 0; i2 < 11; i2++) {
					for (int i1 = 0; i1 < 7; i1++) {
						board[i2][i1] = snapshot[i2][i1];

						// Board rows are stored top-down but slots are numbered bottom-up. For
						// example, row 1, column 2 gives xd = 9 * 7 + 2 = 65, which is slot 75.
						int xd = (10 - i2) * 7 + i1;
						int xd2 = 41;

						// odd rows are shifted by half a cell, depending on the row parity
						if (rowParity % 2 != 0) {
							xd2 = 52;
							if (i2 % 2 != 0) {
								xd2 = 41;
							}

						}

						else if (i2 % 2 != 0) {
							xd2 = 52;
						} // end of else if

						myGameState.cellX[i2][i1] = i1 * 20 + xd2 + i1 * 2;
						myGameState.cellY[i2][i1] = i2 * 20 + 38 + i2 * 1;

						displayBoard[i2][i1] = board[i2][i1];

						// Occupied cells show their value as the animation index and get state 0;
						// empty cells get animation 8 and state -1.
						if (board[i2][i1] != -1) {
							cells[0][10 + xd].setAnimation(0 + board[i2][i1]);
							setCellState(i2, i1, 0);
						} // end of if

						else {
							setCellState(i2, i1, -1);
							cells[0][10 + xd].setAnimation(8);
						} // end of else

						setupCell(i2, i1, xd);

					} // end of for

				} // end of for

				// When firing is allowed, the launcher, banner and pointer are put back at their
				// starting positions so a new shot can begin.
				if (canFire) {
					showGuide = false;
					bannerStep = 0;

					cells[0][0].setAnimation(24);

					shotInFlight = false;

					animTimer = 25;

					pointerState = 0;

					direction = 0;

					bannerX = 46;
					lineX = bannerX + 3;

					pointerState = 1;

					pointerX = 8;
					pointerY = 203;

					launchPhase = 0;

				} // end of if

				return;
			} // end of if

		} // end of else if

	} // end of paint

	/**
	 * Picks frame 0 of frameSheet for theme group 1 and frame 1 for every other group, including
	 * when no group matches.
	 */
	public void drawBorder(Graphics g) {
		int counter8 = 1;

		if ((mode == 0 && level / 5 == 0) || (mode == 1 && (mode2 == 0 || mode2 == 1 || mode2 == 2))
				|| (mode == 2 && myGameState.theme == 0))
			counter8 = 1;

		else if ((mode == 0 && level / 5 == 1) || (mode == 1 && (mode2 == 3 || mode2 == 4 || mode2 == 5))
				|| (mode == 2 && myGameState.theme == 1))
			counter8 = 0;

		else if ((mode == 0 && level / 5 == 2) || (mode == 1 && (mode2 == 6 || mode2 == 7 || mode2 == 8))
				|| (mode == 2 && myGameState.theme == 2))
			counter8 = 1;

		else if ((mode == 0 && level / 5 == 3) || (mode == 1 && (mode2 == 9 || mode2 == 10 || mode2 == 11))
				|| (mode == 2 && myGameState.theme == 3))
			counter8 = 1;

		else if ((mode == 0 && level / 5 == 4) || (mode == 1 && (mode2 == 12 || mode2 == 13 || mode2 == 14))
				|| (mode == 2 && myGameState.theme == 4))
			counter8 = 1;

		myGameState.frameSheet.drawFrame(g, counter8, 0, 0, 0);

	} // end of drawBorder

	/**
	 * Ring cells other than index 0 are drawn before everything else. Index 0 is drawn last, above
	 * the frame, and only when dropMode is 1 on screenState 9.
	 */
	public void drawBackground(Graphics g) {
		g.drawImage(myGameState.background, screenWidth() >> 1, screenHeight() >> 1, 3);

		for (int i = 0; i < ringCells.length; i++) {
			if (i != 0) {
				ringCells[i].update(frameCounter);
				ringCells[i].paint(g);
			} // end of if

		} // end of for

		// counter8 stays -1 if no theme group matches; the overrides below can still replace it.
		int counter8 = -1;

		if ((mode == 0 && level / 5 == 0) || (mode == 1 && (mode2 == 0 || mode2 == 1 || mode2 == 2))
				|| (mode == 2 && myGameState.theme == 0))
			counter8 = 0;

		else if ((mode == 0 && level / 5 == 1) || (mode == 1 && (mode2 == 3 || mode2 == 4 || mode2 == 5))
				|| (mode == 2 && myGameState.theme == 1))
			counter8 = 1;

		else if ((mode == 0 && level / 5 == 2) || (mode == 1 && (mode2 == 6 || mode2 == 7 || mode2 == 8))
				|| (mode == 2 && myGameState.theme == 2))
			counter8 = 0;

		else if ((mode == 0 && level / 5 == 4) || (mode == 1 && (mode2 == 9 || mode2 == 10 || mode2 == 11))
				|| (mode == 2 && myGameState.theme == 4))
			counter8 = 0;

		else if ((mode == 0 && level / 5 == 3) || (mode == 1 && (mode2 == 12 || mode2 == 13 || mode2 == 14))
				|| (mode == 2 && myGameState.theme == 3))
			counter8 = 0;

		// On screenState 17 the frame becomes 2, except for group 0 in mode 1 or 2, which uses 4.
		if (myGameState.screenState == 17) {
			if ((mode == 0 && level / 5 == 0) || (mode == 1 && (mode2 == 0 || mode2 == 1 || mode2 == 2))
					|| (mode == 2 && myGameState.theme == 0)) {
				if (mode != 2 && mode != 1)
					counter8 = 2;

				else
					counter8 = 4;
			} // end of if

			else if ((mode == 0 && level / 5 == 1) || (mode == 1 && (mode2 == 3 || mode2 == 4 || mode2 == 5))
					|| (mode == 2 && myGameState.theme == 1))
				counter8 = 2;

			else if ((mode == 0 && level / 5 == 2) || (mode == 1 && (mode2 == 6 || mode2 == 7 || mode2 == 8))
					|| (mode == 2 && myGameState.theme == 2))
				counter8 = 2;

			else if (mode == 2 && myGameState.theme == 4)
				counter8 = 2;

			else if ((mode == 0 && level / 5 == 3) || (mode == 1 && (mode2 == 9 || mode2 == 10 || mode2 == 11))
					|| (mode == 2 && myGameState.theme == 3))
				counter8 = 2;
		} // end of if

		// This override comes last, so it beats both choices above: frame 3 for mode 1 outside
		// mode2 12 to 14, and for mode 2 on screenState 9 unless theme is 4.
		if ((mode == 2 && myGameState.theme != 4 && myGameState.screenState == 9)
				|| (mode == 1 && mode2 != 12 && mode2 != 13 && mode2 != 14))
			counter8 = 3;

		cannon.update(frameCounter);
		cannon.paint(g);

		// The gauge is drawn only when mode is 0.
		if (mode != 2 && mode != 1) {
			drawGauge(g);
		} // end of if

		if (myGameState.screenState == 9 || myGameState.screenState == 17 || myGameState.screenState == 18) {
			myGameState.frameSheet.drawFrame(g, counter8, 0, 0, 0);
		} // end of if

		if (dropMode == 1 && myGameState.screenState == 9) {
			for (int i = 0; i < ringCells.length; i++) {
				if (i == 0) {
					ringCells[i].update(frameCounter);
					ringCells[i].paint(g);
				} // end of if

			} // end of for

			return;
		} // end of if

	} // end of drawBackground

	/**
	 * Draws the gauge as seven one-pixel vertical lines rising NORMAL pixels from gaugeBaseY; each
	 * theme group has its own colour set. For example, a gaugeLevel of 40 gives lines from y 202
	 * to 242. Group 0 uses x 221 to 227 and the others use x 222 to 228.
	 */
	public void drawGauge(Graphics g) {
		int NORMAL = myGameState.gaugeLevel;

		if (myGameState.screenState == 18)
			NORMAL = myGameState.pausedGaugeLevel;

		// screenState 17 forces a height of 105, and screenState 18 uses the paused level instead
		// of the live one.
		if (myGameState.screenState == 17)
			NORMAL = 105;

		if ((mode == 0 && level / 5 == 2) || (mode == 1 && (mode2 == 6 || mode2 == 7 || mode2 == 8))
				|| (mode == 2 && myGameState.theme == 2)) {
			g.setColor(9366733);
			g.drawLine(222, gaugeBaseY - NORMAL, 222, gaugeBaseY);
			g.setColor(11727826);
			g.drawLine(223, gaugeBaseY - NORMAL, 223, gaugeBaseY);
			g.setColor(12777147);
			g.drawLine(224, gaugeBaseY - NORMAL, 224, gaugeBaseY);
			g.setColor(14023126);
			g.drawLine(225, gaugeBaseY - NORMAL, 225, gaugeBaseY);
			g.setColor(11662271);
			g.drawLine(226, gaugeBaseY - NORMAL, 226, gaugeBaseY);
			g.setColor(10219221);
			g.drawLine(227, gaugeBaseY - NORMAL, 227, gaugeBaseY);
			g.setColor(8383181);
			g.drawLine(228, gaugeBaseY - NORMAL, 228, gaugeBaseY);
		} // end of if

		else if ((mode == 0 && level / 5 == 0) || (mode == 1 && (mode2 == 0 || mode2 == 1 || mode2 == 2))
				|| (mode == 2 && myGameState.theme == 0)) {
			g.setColor(6091922);
			g.drawLine(221, gaugeBaseY - NORMAL, 221, gaugeBaseY);
			g.setColor(8255346);
			g.drawLine(222, gaugeBaseY - NORMAL, 222, gaugeBaseY);
			g.setColor(12252286);
			g.drawLine(223, gaugeBaseY - NORMAL, 223, gaugeBaseY);
			g.setColor(14217348);
			g.drawLine(224, gaugeBaseY - NORMAL, 224, gaugeBaseY);
			g.setColor(11594121);
			g.drawLine(225, gaugeBaseY - NORMAL, 225, gaugeBaseY);
			g.setColor(8052872);
			g.drawLine(226, gaugeBaseY - NORMAL, 226, gaugeBaseY);
			g.setColor(393206);
			g.drawLine(227, gaugeBaseY - NORMAL, 227, gaugeBaseY);
		} // end of else if

		else if ((mode == 0 && level / 5 == 1) || (mode == 1 && (mode2 == 3 || mode2 == 4 || mode2 == 5))
				|| (mode == 2 && myGameState.theme == 1)) {
			g.setColor(5962129);
			g.drawLine(222, gaugeBaseY - NORMAL, 222, gaugeBaseY);
			g.setColor(8125805);
			g.drawLine(223, gaugeBaseY - NORMAL, 223, gaugeBaseY);
			g.setColor(12516981);
			g.drawLine(224, gaugeBaseY - NORMAL, 224, gaugeBaseY);
			g.setColor(15072886);
			g.drawLine(225, gaugeBaseY - NORMAL, 225, gaugeBaseY);
			g.setColor(12516981);
			g.drawLine(226, gaugeBaseY - NORMAL, 226, gaugeBaseY);
			g.setColor(8125805);
			g.drawLine(227, gaugeBaseY - NORMAL, 227, gaugeBaseY);
			g.setColor(5962129);
			g.drawLine(228, gaugeBaseY - NORMAL, 228, gaugeBaseY);
		} // end of else if

		else if ((mode == 0 && level / 5 == 3) || (mode == 1 && (mode2 == 9 || mode2 == 10 || mode2 == 11))
				|| (mode == 2 && myGameState.theme == 3)) {
			g.setColor(16776960);
			g.drawLine(222, gaugeBaseY - NORMAL, 222, gaugeBaseY);
			g.setColor(6807960);
			g.drawLine(223, gaugeBaseY - NORMAL, 223, gaugeBaseY);
			g.setColor(55807);
			g.drawLine(224, gaugeBaseY - NORMAL, 224, gaugeBaseY);
			g.setColor(63743);
			g.drawLine(225, gaugeBaseY - NORMAL, 225, gaugeBaseY);
			g.setColor(55807);
			g.drawLine(226, gaugeBaseY - NORMAL, 226, gaugeBaseY);
			g.setColor(6807960);
			g.drawLine(227, gaugeBaseY - NORMAL, 227, gaugeBaseY);
			g.setColor(16776960);
			g.drawLine(228, gaugeBaseY - NORMAL, 228, gaugeBaseY);
		} // end of else if

		else if ((mode == 0 && level / 5 == 4) || (mode == 1 && (mode2 == 12 || mode2 == 13 || mode2 == 14))
				|| (mode == 2 && myGameState.theme == 4)) {
			g.setColor(16711680);
			g.drawLine(222, gaugeBaseY - NORMAL, 222, gaugeBaseY);
			g.setColor(7050388);
			g.drawLine(223, gaugeBaseY - NORMAL, 223, gaugeBaseY);
			g.setColor(3866309);
			g.drawLine(224, gaugeBaseY - NORMAL, 224, gaugeBaseY);
			g.setColor(14613537);
			g.drawLine(225, gaugeBaseY - NORMAL, 225, gaugeBaseY);
			g.setColor(3866309);
			g.drawLine(226, gaugeBaseY - NORMAL, 226, gaugeBaseY);
			g.setColor(7050388);
			g.drawLine(227, gaugeBaseY - NORMAL, 227, gaugeBaseY);
			g.setColor(16711680);
			g.drawLine(228, gaugeBaseY - NORMAL, 228, gaugeBaseY);
		} // end of else if

	} // end of drawGauge

	/**
	 * Places and animates the launcher in cells[0][0], then moves the banner, line and pointer one
	 * step each time its animation frame changes.
	 */
	public void drawLauncher(Graphics g) {
		cells[0][0].setX(launcherX);
		cells[0][0].setY(launcherY);
		cells[0][0].setFlags(0);

		cells[0][0].update(frameCounter + 10);
		int counter23 = cells[0][0].getFrame();

		// the banner and pointer follow the launcher animation frame by frame
		if (counter23 != lastFrame) {
			lastFrame = counter23;

			// Frames 1 to 14 move the banner right by 11 and the pointer down by 2, with direction
			// set to the frame number. The first frame after direction 0 does not move the banner,
			// and frame 14 leaves the pointer still.
			if (counter23 <= 14) {
				if (direction != 0) {
					bannerX += 11;
					lineX += 11;
				} // end of if

				direction = (byte) counter23;

				if (counter23 != 14) {
					pointerY += 2;
				} // end of if

			} // end of if

			else if (counter23 > 15 && counter23 <= 28) {
				bannerX -= 11;
				lineX -= 11;
				pointerY -= 2;

				// Frame 28 rewinds the animation to frame 1, resets the offset, and undoes this
				// frame's pointer step.
				if (counter23 == 28) {
					cells[0][0].setFrame(1);
					direction = 1;
					lastFrame = 1;
					frameOffset = 3;
					pointerY += 2;
				} // end of if

				else {
					direction = (byte) (counter23 - frameOffset);
					frameOffset += 2;
				} // end of else

			} // end of else if

		} // end of if

		cells[0][0].paint(g);

		// The banner line is a three-pixel-wide red bar of height lineHeight at alpha 100.
		if (showBanner) {
			g.setColor(16711680);
			fillAlphaRect(g, lineX, 28, 3, lineHeight, 100);
		} // end of if

	} // end of drawLauncher

	/**
	 * Returns true when the cell at row i1, column left holds any value other than -1, 9, 10 or
	 * 11. Both indices must lie inside the 11 by 7 board.
	 */
	public boolean isBubbleAt(int i1, int left) {
		boolean boolean1 = false;

		if (board[i1][left] != -1 && board[i1][left] != 9 && board[i1][left] != 10 && board[i1][left] != 11) {
			boolean1 = true;
		} // end of if

		return boolean1;

	} // end of isBubbleAt

	/**
	 * Collects the distinct base colours on the board from the bottom row up, chooses one at
	 * random and returns it. The pool is cleared afterwards, and 0 is returned when no colour is
	 * found.
	 */
	public int pickNextColor() {
		int row, col, turn, common = 0;

		for (row = 10; row >= 0; row--) {
			for (col = 0; col < 7; col++) {
				// Skips empty cells and the values 4, 9, 10, 11, 13 and 15. The containsColor
				// check keeps each colour in the pool only once.
				if (!containsColor(board[row][col]) && board[row][col] != -1 && board[row][col] != 9
						&& board[row][col] != 10 && board[row][col] != 13 && board[row][col] != 11
						&& board[row][col] != 15 && board[row][col] != 4) {
					turn = board[row][col];

					// special variants count as their base colour
					if (board[row][col] == 16)
						turn = 0;

					if (board[row][col] == 18)
						turn = 2;
					if (board[row][col] == 17)
						turn = 1;

					if (board[row][col] == 19)
						turn = 3;

					if (board[row][col] == 22)
						turn = 6;
					if (board[row][col] == 23)
						turn = 7;
					if (board[row][col] == 21)
						turn = 5;

					colorPool[colorCount] = turn;

					colorCount++;

				} // end of if

			} // end of for col

		} // end of for

		chosenIndex = -1;

		if (colorCount > 0) {
			chosenIndex = randomInRange(0, colorCount - 1);

			common = colorPool[chosenIndex];

			// avoid handing out the same colour too many times in a row
			if (common == lastColor) {
				repeatCount++;

				// Repeats of lastColor are capped: more than two in a row with three or more
				// colours, or more than one with two colours, moves to the next pool entry,
				// wrapping to 0. For example, with pool {3, 5}, lastColor 3 and repeatCount 1,
				// choosing 3 raises the count to 2, so 5 is returned and the count is set back to
				// 1.
				if (colorCount > 2 && repeatCount > 2 || colorCount == 2 && repeatCount > 1) {
					repeatCount = 1;
					chosenIndex++;

					if (chosenIndex > colorCount - 1)
						chosenIndex = 0;

					common = colorPool[chosenIndex];

				} // end of if

			} // end of if

		} // end of if

		// Every slot must be -1 again before the next call, because containsColor searches all 17
		// slots rather than only the first colorCount.
		for (int i = 0; i < colorPool.length; i++)
			colorPool[i] = -1;

		colorCount = 0;

		return common;
	} // end of pickNextColor

	/**
	 * Maps the variant values 16 to 19 and 21 to 23 to base colours 0 to 3 and 5 to 7, then
	 * reports whether that base colour is already in colorPool. On a match it also writes the
	 * colour into slot colorCount.
	 */
	public boolean containsColor(int color) {
		boolean add = false;

		for (int i = 0; i < colorPool.length; i++) {
			if (color == 16)
				color = 0;
			if (color == 18)
				color = 2;
			if (color == 17)
				color = 1;
			if (color == 19)
				color = 3;

			if (color == 22)
				color = 6;
			if (color == 23)
				color = 7;
			if (color == 21)
				color = 5;

			if (colorPool[i] == color) {
				colorPool[colorCount] = color;
				add = true;
				break;
			} // end of if

		} // end of for

		return add;

	} // end of containsColor

}
