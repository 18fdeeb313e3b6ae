/*
 * Runs the per-frame script that animates board cells and shows end-of-round messages, and loads
 * localized strings, fonts, language names and URLs from bundled resources. runScript walks a
 * fixed table of command rows and chains them: when a cell animation row (types 3 and 4) ends, it
 * may queue a type-7 row with addSlot; at frame 6 that row queues one message row (types 8 to 12),
 * picked by the finished, gameOver, endingStarted, isFailed and isBonusReady flags. Message rows
 * count frames and then change nextState, screenState, timers or saved progress. loadLanguages
 * must run before loadDemoMessage and loadFonts because both index languageNames, and loadText
 * sets the language that runScript and loadFonts test.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameBoard extends BaseScreen implements GameController
{
	/**
	 * Values for commandState, also stored in subState and nextState; PLAY_NEW_MATCH means a
	 * type-7 row has not yet queued its message row, and runScript switches to PLAY_DISAPPEAR once
	 * it has.
	 */
	protected static final byte PLAY_NEW_MATCH = 0;
	protected static final byte PLAY_DISAPPEAR = 1;
	protected static final byte PLAY_FALL = 2;

	public Assets panel;
	protected byte moveState = -1;
	public Cursor cursor, hover;
	
	public int backgroundColor = 0x7C2408;
	public Sprite[] items;

	public Image[] fontImages = new Image[ 3 ];
  
	GameState board;
	public Image logo;
	public int level2;
	public int mode2 = 0;

	public int[][] cellStates2;
	protected int[][] cellLocks;
	protected int[][] cellMarks;
	protected int[][] layerMap;
	public int[][] cellMarks2;
	public Cell2[][] cells;
	public static Cell2 activeCell;
	public static Cell2[] bonusSprites;
	public static Cell2[] menuCells;
	public int selectedIndex = 0;
	public static Cell2[] effectCells;
	public byte mode = 0;
	int frameCounter = 0;
	public Graphics graphics;
	int lineHeight = 11;
	byte nextState;
	public byte subState;
	public boolean isFailed;
	public boolean gameOver;
	public boolean isSkipped;
	public boolean isPaused;
	public boolean bonusReady;
	public boolean canFire;
	public int boardTop = 46;
	public int currentColor = -1;
	boolean isExiting;
	boolean isBonusReady;
	boolean canSpawn = true;
	boolean canAdvance = true;
	public int animationStep = 0;
	boolean endingStarted;
	public byte cycleState;
	/**
	 * Column index into each columns row: in mode 1, runScript case 10 writes 1 here to mark the
	 * row done.
	 */
	public int colDone = 2;
	/**
	 * Column index into each columns row that holds the result of updateColumnLevel for that mode2
	 * row.
	 */
	public int colLevel = 3;
	public int[][] columns;
	public int columnIndex;
	boolean finished;
	/**
	 * Command table read by runScript, one row per slot; a row whose [0] is 0 is free and skipped.
	 */
	int[][] scriptCommands;
	byte commandState;
	boolean isEventPending;
	/**
	 * Filled by loadLanguages; the idx passed to loadDemoMessage and loadFonts indexes this array.
	 */
	String[] languageNames;
	String portalUrl;
	String partnerUrl;
	String rimUrl;
	boolean isDemo;
	String demoMessage;
	String demoUrl;
	int languageCount;
	DataInputStream langStream;
	DataInputStream demoStream;
	String[] strings;
	/**
	 * Next strings slot written by loadText; set back to 0 when loading ends, so each call fills
	 * from slot 0.
	 */
	int textIndex;
	String language;
	int[] fontWidths;
	int[] fontHeights;

	// Runs the active script commands; [0] is the command type, [1] its duration,
	// [2] and [3] a position or variant, [6] a cell index or a frame counter.
	public void runScript()
	{
		// All 512 rows are visited on every call in index order, so a row added with addSlot
		// during this pass may run in the same frame if it lands at a higher index.
		for ( int p_id = 0; p_id < 512; p_id++)
		{
			int[] s = scriptCommands[ p_id ];
			if (s[0] == 0) continue;
			
			switch (s[0])
			{
			// Plays cells[1][s[6]] at (s[2], s[3]); unlike type 7 it paints whatever screenState
			// is, and frees its slot once animate reports the end.
			case 2:
				if (cells[1][s[6]].animate(frameCounter))
				{
					cells[1][s[6]].setX(s[2]);
					cells[1][s[6]].setY(s[3]);
					cells[1][s[6]].setTransform(0);
					cells[1][s[6]].paint(graphics);
				}
				else
				{
					releaseSlot(p_id);
				}
				break;
			case 3:
			{
				// The counter line moves up 10 pixels once counterOffset exceeds 9; for example an
				// offset of 12 draws at x 239, y 67.
				int y = 77;
				
				if(board.counterOffset > 9)
				{
					y = 67;
				}
			
				if(activeCell.animate(frameCounter))
				{
					activeCell.setX(s[2]);
					activeCell.setY(s[3]);
					activeCell.setTransform(0);
					if(board.screenState == 9 || board.screenState == 18)
					{
						activeCell.paint(graphics);
					}
				}
				else
				{
					// The end of the animation lets the board advance and spawn again;
					// isEventPending is set true here, so the isEventPending tests below always
					// hold in this branch.
					isEventPending = true;
					canAdvance = true;
					canSpawn = true;
					releaseSlot(p_id);
					
					// Outside mode 2, a cleared board that has met an active goal starts the
					// ending once; endingStarted stops a second type-7 row from being queued.
					if(mode != 2 && isBoardCleared() && board.goalActive && board.progress == board.goal && !endingStarted && isEventPending)
					{
						endingStarted = true;
						cells[1][0].setAnimation(2);
						addSlot(7, 30, 0, 0, 0, 0, 0);
						commandState = PLAY_NEW_MATCH;
					}
					
					if(mode == 2 && cycleState == 1 && isEventPending)
					{
						gameOver = true;
						cells[1][0].setAnimation(2);
						commandState = PLAY_NEW_MATCH;
						addSlot(7, 30, 0, 0, 0, 0, 0);
					}
				}
				// The counter is drawn only while activeCell shows frames 0 to 9, and only on
				// screenState 9 or 18.
				if(activeCell.getFrame() >= 0 && activeCell.getFrame() <= 9 && (board.screenState == 9 || board.screenState == 18))
				{
					board.numberFont.draw(graphics, 227 + board.counterOffset, y, 98, 0);
				}
				
				// This test runs on every call that sees frame 1, so sendKey(7) repeats for as
				// long as that frame is shown.
				if(activeCell.getFrame() == 1)
				{
					sendKey(7);
				}
				break;
			}
			case 4:
				// Works like type 3, except it draws no counter and sends key 7 on frame 7 while
				// the animation runs.
				if (activeCell.animate(frameCounter))
				{
					activeCell.setX(s[2]);
					activeCell.setY(s[3]);
					activeCell.setTransform(0);
					if( board.screenState == 9 || board.screenState == 18)
					{
					  activeCell.paint(graphics);
					}
					if(activeCell.getFrame() == 7)
					{
						sendKey(7);
					}
				}
				else
				{
					isEventPending = true;
					canAdvance = true;
					canSpawn = true;
					releaseSlot( p_id );
					
					if((mode == 0 || mode == 1))
					{
						// bonusReady is cleared first, so the bonusReady == false test on the next
						// line always passes.
						bonusReady = false;
						if(mode != 2 && isBoardCleared() && board.goalActive && board.progress == board.goal && !endingStarted && !isPaused && bonusReady == false)
						{
							endingStarted = true;
							cells[1][0].setAnimation(2);
							addSlot(7, 30, 0, 0, 0, 0, 0);
							commandState = 0;
						}
						else if(mode == 0 && GameController.levelTargets[ level2 ] != -1 && !isBonusReady && board.score >= GameController.levelTargets[ level2 ] && isEventPending)
						{
							isBonusReady = true;
							isSkipped = true;
						}
						if(board.screenState == 9 && !endingStarted && isBonusReady && !isExiting && isEventPending)
						{
							cells[1][0].setAnimation(2);
							addSlot(7, 0, 0, 0, 0, 0, 0);
							commandState = PLAY_NEW_MATCH;
						}
					}

					if (mode == 2)
					{
						bonusReady = false;
						if(cycleState == 1 && isEventPending)
						{
							gameOver = true;
							cells[1][0].setAnimation(2);
							commandState = PLAY_NEW_MATCH;
							addSlot(7, 30, 0, 0, 0, 0, 0);
						}
					}
				}
				break;
			case 7:
				// When this animation ends, cells[1][0] switches to animation 3 and spawning is
				// allowed again.
				if(cells[1][s[6]].animate(frameCounter))
				{
					cells[1][s[6]].setX(s[2]);
					cells[1][s[6]].setY(s[3]);
					cells[1][s[6]].setTransform(0);
					if(board.screenState == 9 || board.screenState == 18)
					{
						cells[1][s[6]].paint(graphics);
					}
				}
				else
				{
					cells[1][0].setAnimation(3);
					canSpawn = true;
					releaseSlot(p_id);
				}
				
				// At frame 6 exactly one message row is queued, by priority finished, gameOver,
				// endingStarted, isFailed, isBonusReady; commandState then becomes PLAY_DISAPPEAR
				// so later frames queue nothing, even when no flag was set.
				if(commandState == PLAY_NEW_MATCH && cells[1][s[6]].getFrame() == 6)
				{
					if( finished)
					{
						if(board.screenState == 9)
							addSlot(12, 30, 0, 0, 0, 0, 0);
						else if(board.screenState == 18 && board.missionType == 1)
							addSlot(12, 30, randomInRange(0, 2), 0, 0, 0, 0);
					}
					else if( gameOver)
					{
						addSlot(11, 30, 0, 0, 0, 0, 0);
					}
					else if(endingStarted)
				   	{
						if(board.screenState == 9)
							addSlot(10, 30, 0, 0, 0, 0, 0);
						else if(board.screenState == 18 && board.missionType == 0)
							addSlot(10, 30, randomInRange(0, 5), 0, 0, 0, 0);
					}
					else if(isFailed)
					{
					   	addSlot(9, 30, 0, 0, 0, 0, 0);
					}
					else if(isBonusReady)
				   	{
						addSlot(8, 30, 0, 0, 0, 0, 0);
				   	}
					commandState = PLAY_DISAPPEAR;
				}
				break;
			case 8:
				// s[6] counts frames; the row draws while s[6] is at most s[1]. If s[6] starts at
				// 0 with a duration of 30, the text shows for 31 frames before the else branch
				// runs.
				if(s[6] <= s[1])
				{
					if(board.screenState == 9)
					{
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							// For the four languages loaded as hexadecimal codes, drawText gets
							// 100 as its last argument instead of 1.
							board.drawText(graphics, getString(183), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 100);
							board.drawText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 100);
						}
						else
						{
							board.drawText(graphics, getString(183), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
							board.drawText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 1);
						}
					}

					s[6]++;
				}
				else
				{
					// After the message, subState and nextState change, board.delay is set to 154
					// and held keys are released.
					subState = PLAY_NEW_MATCH;
					board.delay = 154;
					nextState = PLAY_DISAPPEAR;
					releaseKeys();
					releaseSlot(p_id);
				}
				break;
			case 9:
				if(s[6] <= s[1])
				{
					// This message draws only on screenState 18, with the target value appended to
					// string 186; its end sets a 55 timer and moves nextState to PLAY_FALL.
					if(board.screenState == 18)
					{
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							board.drawText(graphics, getString(185), (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 100);
							board.drawText(graphics, getString(186) + board.target, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 100);
						}
						else
						{
							board.drawText(graphics, getString(185), (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 1);
							board.drawText(graphics, getString(186) + board.target, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
						}
					}

					s[6]++;
				}
				else
				{
					board.setTimer(55);
					canFire = true;
					isExiting = true;
					nextState = PLAY_FALL;
					releaseSlot(p_id);
				}
			break;
			case 10:
				if(s[6] <= s[1])
				{
					if(board.screenState == 9)
					{
						int size = 1;
						
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							size = 100;
						}
						if(mode == 1)
						{
							board.drawText(graphics, getString(194), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, size);
						}
						else
						{
							board.drawText(graphics, getString(195), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, size);
						}
						board.drawText(graphics, getString(196), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, size);
					}
					else if(board.screenState == 18)
					{
						String text = "";
						
						// s[2] picks one of strings 197 to 202; any other value leaves the text
						// empty.
						if(s[2] == 0)
						{
							text = getString(197);
						}
						else if(s[2] == 1)
						{
							text = getString(198);
						}
						else if(s[2] == 2)
						{
							text = getString(199);
						}
						else if(s[2] == 3)
						{
							text = getString(200);
						}
						else if(s[2] == 4)
						{
							text = getString(201);
						}
						else if(s[2] == 5)
						{
							text = getString(202);
						}
						
						board.drawText(graphics, "" + text, (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 1);
						board.drawText(graphics, getString(186) + board.target, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
					}

					s[6]++;
				}
				else
				{
					releaseSlot(p_id);
					sendKey(3);
					// tryClaim is evaluated first on every completion, whatever the mode;
					// columnIndex then grows only in mode 0 and stops at 15.
					if(tryClaim() && mode == 0 && columnIndex < 15)
					{
						columnIndex++;
					}
					
					if(mode == 1)
					{
						// Mode 1 marks the mode2 row done, recomputes its level, and shows it on
						// bonusSprites[5] as animation 12 plus the level; for example level 2
						// gives animation 14.
						columns[mode2][colDone] = 1;
						columns[mode2][colLevel] = updateColumnLevel(mode2);
					}
					if(mode == 1)
						bonusSprites[5].setAnimation(12 + columns[mode2][colLevel]);
					if(board.screenState == 9)
					{
						board.screenState = 12;
					}
					else if(board.screenState == 18)
					{
						board.setTimer(55);
						canFire = true;
						isExiting = true;
						nextState = PLAY_FALL;
						endingStarted = false;
						releaseSlot(p_id);
					}
					
					// Unlocks the next level only in mode 0 and only while both values are below
					// 24. Example: level2 5 with unlockedLevel 5 sets unlockedLevel to 6.
					if(board.unlockedLevel < level2 + 1 && mode == 0 && level2 < 24 && board.unlockedLevel < 24)
					{
						board.unlockedLevel = level2 + 1;
					}
					
					// Progress is saved on every completion, after screenState and unlock changes
					// have been applied.
					board.needsSave = true;
					board.save();
					board.setTimer(565);
				}
			break;
			case 11:
				if(s[6] <= s[1])
				{
					if(board.screenState == 9)
					{
						board.drawText(graphics, getString(226), (getWidth()>>1), (getHeight()>>1) - 15, 0x41, 1);
						board.drawText(graphics, getString(188), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 1);
					}
					s[6]++;
				}
				else
				{
					// Ending the game-over message clears gameOver, so a later type-7 row does not
					// pick this message again.
					cycleState = 2;
					board.setTimer(55);
					releaseSlot(p_id);
					gameOver = false;
				}
			break;
			case 12:   
				if(s[6] <= s[1])
				{
					if(board.screenState == 9)
					{
						if(language.equals("el") || language.equals("ru") || language.equals("zh-hans") || language.equals("zh-hant"))
						{
							board.drawText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 100);
							board.drawText(graphics, getString(190), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 100);
						}
						else
						{
							board.drawText(graphics, getString(189), (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
							board.drawText(graphics, getString(190), (getWidth()>>1), ((getHeight()>>1) + 15), 0x41, 1);
						}
					}
					else if(board.screenState == 18 && board.missionType == 1)
					{
						String text = "";
						
						// With missionType 1, s[2] values 0 to 2 pick strings 191 to 193.
						if(s[2] == 0)
						{
							text = getString(191);
						}
						else if(s[2] == 1)
						{
							text = getString(192);
						}
						else if(s[2] == 2)
						{
							text = getString(193);
						}
						
						board.drawText(graphics, "" + text, (getWidth()>>1), (getHeight()>>1) - 45, 0x41, 1);
						board.drawText(graphics, getString(186) + board.target, (getWidth()>>1), ((getHeight()>>1) - 15), 0x41, 1);
					}

					s[6]++;
				}
				else
				{
					board.setTimer(55);
					releaseKeys();
					// On screenState 9 the board moves to screenState 13 and saves with finished
					// cleared; on 18 it sets up the PLAY_FALL transition instead.
					if(board.screenState == 9)
					{
						sendKey(2);
						board.screenState = 13;
						finished = false;
						board.save();
					}
					else if(board.screenState == 18)
					{
						canFire = true;
						isExiting = true;
						nextState = PLAY_FALL;
					}
					releaseSlot(p_id);
				}
			break;
			}
		}
	}
	
	public void loadLanguages()
	{
		try
		{
			// The resource holds a short count, that many UTF language names, then UTF keys, some
			// followed by a UTF value.
			langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
			short c = langStream.readShort();

			languageNames = new String[ languageCount = c ];
			languageCount = 1;
			for ( int i = 0; i < c; i++)
			{
				languageNames[i] = langStream.readUTF();
			}
			// Only the URL keys read a value after the key; "demo" and unknown keys read none, so
			// any string after them is read as the next key. The loop ends when readUTF throws at
			// end of stream, and the empty catch keeps what was read so far.
			do
			{
				String s = langStream.readUTF();
				if ( null == s)
					break;
				if ("portalURL".equals(s))
				{
					portalUrl = resolveUrl(langStream.readUTF());
				}
				else if ("disneyURL".equals(s))
				{
					partnerUrl = resolveUrl(langStream.readUTF());
				}
				else if ("communityURL".equals(s))
  		{
  			partnerUrl = resolveUrl(langStream.readUTF());
  		}
				else if ("rimURL".equals(s))
	  	{
  			rimUrl = resolveUrl(langStream.readUTF());
  		}
				else if ("demo".equals(s))
			  {
				isDemo = true;
			  }
			} while (true);
		}
		catch ( Exception ex ) {}
		finally
		{
			try
			{
				// Runs even when opening or reading failed; an exception from close is swallowed,
				// so fields stay as they were before the failure.
				langStream.close();
			}
			catch ( Exception e ) {}
    }
	}
	
	// Resolves "jad:" URLs from the application properties; "key|prefix" appends the encoded URL to the prefix.
	private String resolveUrl( String url )
	{
		if ( !url.startsWith( "jad:" ) )
			return url;

			// lastIndexOf splits at the final '|', so everything before it is the property key and
			// everything after it is the prefix.
			url = url.substring( "jad:".length() );
			int i = url.lastIndexOf( '|' );
			// With no '|', or only whitespace after it, the plain property value is returned,
			// which is null when the property is absent.
			if ( i == -1 || url.substring( i + 1 ).trim().length() == 0 )
		{
	 		String s = i == -1 ? url : url.substring( 0, i );

			return super.midlet.getAppProperty( s );
	  	}
  		else
		{
			String s = url.substring( 0, i );
			String s1 = url.substring( i + 1 );
  			s = super.midlet.getAppProperty( s );

			if ( s == null )
				return null;

	   		// Example: "jad:K|P" with property K set to V returns P + "&url=" + the encoded V; if
	   		// that exceeds 128 characters, V is returned unencoded.
	   		String fullUrl = s1 + "&url=" + urlEncode( s );

			if ( fullUrl.length() > 128 )
				return s;
			else
				return fullUrl;
		}	
	}

	/**
	 * ASCII letters, digits, '-', '_' and '.' pass through, a space becomes '+', and any other
	 * character becomes '%' plus its code in lowercase hex, for example '/' becomes "%2f".
	 */
	private static String urlEncode( String s ) {
		StringBuffer stringbuffer = new StringBuffer();
		
		for ( int j = 0; j < s.length(); j++ ) {
			char c = s.charAt( j );

			if ( c == ' ' )
				stringbuffer.append( "+" );
			else if ( ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) )
				stringbuffer.append( c );
			else if ( c == '-' || c == '_' || c == '.' )
				stringbuffer.append( c );
			else {
				stringbuffer.append( "%" );
				stringbuffer.append( Integer.toString( c, 16 ) );
			}
		}

		return stringbuffer.toString();
	}
  
  public void loadDemoMessage(int idx)
  {
		demoMessage = null;
		demoUrl = null;

		try
		{
			demoStream = new DataInputStream( getClass().getResourceAsStream( "/lang" ) );
			demoStream.readShort();

			// skip language list
			int lines = 1;

			// The counter goes 1 then 0, so the loop runs twice and skips exactly two
			// length-prefixed strings after the count.
			while ( lines-- >= 0 )
				demoStream.skipBytes( demoStream.readShort() );

	 	// Keys are matched against the language name in lower case, so the lookup needs
	 	// languageNames from loadLanguages.
	 	String demoMsgId = "demoMsg__" + languageNames[idx].toLowerCase();
	 	String demoUrlId = "demoURL__" + languageNames[idx].toLowerCase();
			String s;
			// Every string is tested as a key and only a match reads the following value; the loop
			// ends when readUTF throws at end of stream, leaving any field not found as null.
			do
			{
				s = demoStream.readUTF();
				if ( demoMsgId.equals( s ) )
				{
					demoMessage = demoStream.readUTF();
				} 
				else if ( demoUrlId.equals( s ) )
				{
					demoUrl = demoStream.readUTF();
					demoUrl = demoUrl.substring( demoUrl.indexOf( '|' ) + 1, demoUrl.length() );
					demoUrl = null;
				}
			}
			while ( s != null );
		}
		catch ( Exception e ) {}
			finally
			{
				try
				{
					demoStream.close();
				}
				catch ( Exception e ) {}
			}
		}
	
  public void loadText(String language)
  {
  	this.language = language;

  	String s = "";

  	// Slots 0 to 229 are cleared first, so a missing or short file leaves the rest null.
  	for ( int i = 0; i < 230; i++ )
  		strings[i] = null;
  		System.gc();
  		try
  		{
  			// Each entry is a run of bytes, one char per byte, ended by '%'; a '$' where an entry
  			// would begin ends the file.
  			DataInputStream inputStream =	new DataInputStream( getClass().getResourceAsStream( "/text__" + language + ".txt" ) );

  			char c = (char) inputStream.readUnsignedByte();

  			String s1 = "";

  			while ( c != '$' )
  			{
  				while ( c != '%' )
  				{
						s += c;
						c = (char) inputStream.readUnsignedByte();

						// For the four hex-coded languages a '#' is added before the closing '%',
						// so the last code of the entry is closed and decoded.
						if ( ( language.equals( "el" ) || language.equals( "ru" ) || language.equals( "zh-hans" ) || language
						                .equals( "zh-hant" ) ) &&
						                        c == '%' )
							s += '#';
				}

				// non-Latin texts hold hexadecimal character codes, each closed by '#'
				if ( language.equals( "el" ) || language.equals( "ru" ) || language.equals( "zh-hans" ) || language.equals( "zh-hant" ) )
				{
					s1 = "";

					String s2 = "";
					// Decoding starts at index 1, so the first character of each entry is skipped;
					// the rest is split on '#' and each piece is parsed as a hex character code.
					for ( int j1 = 1; j1 < s.length(); j1++ )
					{
						if ( s.charAt( j1 ) == '#' )
						{
							if ( s2.equals( "7e" ) )
								s1 += '~';
							else if ( s2.equals( "5e" ) )
								s1 += '^';
							else
								s1 += (char) Integer.parseInt( s2, 16 );

							s2 = "";
						}
						else
							s2 += s.charAt( j1 );

					}

					s = s1;
				}

				// A file with more than 230 entries makes this write throw; the catch stops
				// loading with the earlier entries kept.
				strings[textIndex++] = s;
				s = "";
				s1 = "";
				c = (char) inputStream.readUnsignedByte();
			}
			inputStream.close();
			System.gc();
		}
		catch ( Exception ex )
		{}
		textIndex = 0;
		System.gc();
	}
	
  public void loadFonts(int idx)
  {
		// The four hex-coded languages get no image fonts, so all three slots are nulled and
		// nothing is loaded.
		if ( language.equals( "el" ) || language.equals( "ru" ) || language.equals( "zh-hans" ) || language.equals( "zh-hant" ) )
		{
			for ( int i = 0; i < 3; i++)
				fontImages[i] = null;
		}

		if ( !language.equals( "el" ) && !language.equals( "ru" ) && !language.equals( "zh-hans" ) && !language.equals( "zh-hant" ) )
			for ( int i = 0; i < 3 ; i++)
			{
				try
				{
					// A failed image load leaves that slot and its width and height unchanged and
					// moves on to the next of the three fonts.
					fontImages[i] = Image.createImage(  "/gamefont" + i + "__" + languageNames[idx] + ".png"  );

                    fontWidths[i] = GameController.fontWidthTable[ idx ][ i ];
                    fontHeights[i] = GameController.fontHeightTable[ idx ][ i ];
				}				
				catch ( Exception e ) {}
			}		
	}
	
  /**
   * Same reading as loadDemoMessage, but with fixed English keys, so it does not need
   * languageNames.
   */
  public void loadDemoMessageEn()
  {
		demoMessage = null;
		demoUrl = null;

		try
		{
			demoStream = new DataInputStream( getClass().getResourceAsStream( "/lang" ) );
			demoStream.readShort();

			// skip language list
			int n = 1;

			// As in loadDemoMessage, this skips exactly two length-prefixed strings after the
			// count.
			while ( n-- >= 0 )
				demoStream.skipBytes( demoStream.readShort() );

	 	String demoMsgId = "demoMsg__en";
	 	String demoUrlId = "demoURL__en";
			String line;
			do
			{
				line = demoStream.readUTF();
				if ( demoMsgId.equals( line ) )
				{
					demoMessage = demoStream.readUTF();
				}
				else if ( demoUrlId.equals( line ) )
				{
					demoUrl = demoStream.readUTF();
					demoUrl = demoUrl.substring( demoUrl.indexOf( '|' ) + 1, demoUrl.length() );
					demoUrl = null;
				}
			}
			while ( line != null );
		}
		catch ( Exception e ) {}
			finally
			{
				try
				{
					demoStream.close();
				}
				catch ( Exception e ) {}
			}
		}
	
}
