/*
 * Loads a level layout from a packed resource into parallel per-cell tables indexed [column][row],
 * with 7 rows read into 11-slot arrays, and then drives play on them. movePiece advances a piece
 * one column to the right onto a free neighbouring cell. compactPieces shuffles which piece type
 * stands for which. A separate pool of 512 eight-int command records is handed out and returned
 * through a ring of free indices. loadBoard or loadLevel must run first, because they allocate the
 * grid, cellState, layerMap and board.cellIds tables the other methods read, and initSlots must
 * run before any slot call.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameBoard extends BaseScreen implements GameController
{
  
    /**
     * Tries two candidate cells in column oldCol+1 in a fixed order and takes the first that
     * passes every test. A cell passes if layerMap still shows -1, board.cellIds holds a Cell
     * there, its cellState is neither 2 nor 3, and the source's Cell does not overlap it. On
     * success the source is vacated and its old type kept in cellLocks. If neither candidate
     * passes, nothing changes.
     */
    public void movePiece(int oldCol, int oldRow, int offset)
    {
    		// Blocked types and column 10 return at once; column 10 has no column oldCol+1 inside
    		// the 11-wide tables.
    		if (grid[oldCol][oldRow] == -1|| grid[oldCol][oldRow] == 9 || grid[oldCol][oldRow] == 4 || grid[oldCol][oldRow] == 15 || oldCol ==10)
    		return;
    		
        // target positions are packed as (row << 16) | column
        if(rowParity % 2 == 0){
            
            if(oldCol % 2 == 0)
            {
            	// The oldRow != 0 test comes first so that row -1 is never indexed. The first
            	// candidate is tested against the source's nextColorC, the second against
            	// colorBuffer.
            	if(oldRow != 0 && layerMap[oldCol+1][oldRow-1] == -1 && board.cellIds[oldCol+1][oldRow-1] != null && cellState[oldCol+1][oldRow-1] != 2 && cellState[oldCol+1][oldRow-1] != 3 && ! board.nextColorC[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow-1]))
                {
                    // The move is committed only after every test passes; the sprite at 10+offset
                    // plays animation 59 plus the type for the first candidate, or 83 plus the
                    // type for the second.
                    setCellState(oldCol, oldRow, 1);
                	
                    cellValues[oldCol][oldRow] = -1;
                    
                    cells[0][10+offset].setAnimation(59+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                    
                    
                    // Example: oldCol 2, oldRow 3 gives ((2)<<16)|3 = 131075, which decodes to row
                    // 2, column 3.
                    cellMarks[oldCol][oldRow]=(((oldRow-1)<<16)|(oldCol+1));
                	// Marking the target as 1 stops a later movePiece call in the same pass from
                	// choosing the same cell.
                	layerMap[oldCol+1][oldRow-1] = 1;
                	// The type is copied to cellLocks before being cleared, so the piece's type
                	// survives the move.
                	grid[oldCol][oldRow] = -1;
                }
            	else if(layerMap[oldCol+1][oldRow] == -1 && board.cellIds[oldCol+1][oldRow] != null && cellState[oldCol+1][oldRow] != 2 && cellState[oldCol+1][oldRow] != 3 && ! board.colorBuffer[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow]))
                {
                    cellValues[oldCol][oldRow] = -1;
                    setCellState(oldCol, oldRow, 1 );
                    
                    cells[0][10+offset].setAnimation(83+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                    
                    
                    cellMarks[oldCol][oldRow]=((oldRow<<16)|(oldCol+1));
                	layerMap[oldCol+1][oldRow]=1;
                	grid[oldCol][oldRow] = -1;
                }
            }
            else if(oldCol % 2 != 0)
            {
            	// Odd column under even parity uses the same row, then row+1.
            	if(layerMap[oldCol+1][oldRow] == -1 && board.cellIds[oldCol+1][oldRow] != null && cellState[oldCol+1][oldRow] != 2 &&  cellState[oldCol+1][oldRow] != 3 && ! board.nextColorC[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow]))
                {
                    cellValues[oldCol][oldRow] = -1;
                    setCellState(oldCol, oldRow, 1);
                    
                    cells[0][10+offset].setAnimation(59+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                    
                    cellMarks[oldCol][oldRow]=((oldRow<<16)|(oldCol+1));
                    layerMap[oldCol+1][oldRow]=1;
                	grid[oldCol][oldRow] = -1;
                }
            	else if(layerMap[oldCol+1][oldRow+1] == -1 && board.cellIds[oldCol+1][oldRow+1] != null && oldRow != 6 && cellState[oldCol+1][oldRow+1] != 2 && cellState[oldCol+1][oldRow+1] != 3 && ! board.colorBuffer[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow+1]))
                {
            		// oldRow 6 is the last used row, so the row+1 candidate is refused there even
            		// if its table entries look free.
            		cellValues[oldCol][oldRow] = -1;
                	setCellState(oldCol, oldRow, 1);
                   
                    cells[0][10+offset].setAnimation(83+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                	
                    
                    // Shift binds tighter than |, so this packs the same way as the others: oldCol
                    // 3, oldRow 2 gives (3<<16)|4 = 196612.
                    cellMarks[oldCol][oldRow]=((oldRow+1)<<16|(oldCol+1));
                	layerMap[oldCol+1][oldRow+1]=1;
                    grid[oldCol][oldRow] = -1;
                }
            }
        }
        else 
        {
            // With odd rowParity the roles swap: odd columns try row-1 and then the same row.
            if(oldCol % 2 != 0)
            {
            	if(oldRow != 0 && layerMap[oldCol+1][oldRow-1] == -1 && board.cellIds[oldCol+1][oldRow-1] != null && cellState[oldCol+1][oldRow-1] != 2 && cellState[oldCol+1][oldRow-1] != 3 && ! board.nextColorC[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow-1]))
                {
                    setCellState(oldCol, oldRow, 1);
                    
                    cells[0][10+offset].setAnimation(59+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                    
                    
                    cellMarks[oldCol][oldRow]=(((oldRow-1)<<16)|(oldCol+1));
                	layerMap[oldCol+1][oldRow-1]=1;
                	grid[oldCol][oldRow] = -1;
                }
            	else if(layerMap[oldCol+1][oldRow] == -1 && board.cellIds[oldCol+1][oldRow] != null && cellState[oldCol+1][oldRow] != 2 && cellState[oldCol+1][oldRow] != 3 && ! board.colorBuffer[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow]))
                {
                    setCellState(oldCol, oldRow, 1);
                                        
                    cells[0][10+offset].setAnimation(83+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                    
                    
                    cellMarks[oldCol][oldRow]=((oldRow<<16)|(oldCol+1));
                	layerMap[oldCol+1][oldRow]=1;
                	grid[oldCol][oldRow] = -1;
                }
            }
            else if(oldCol % 2 == 0)
            {
            	// Even columns under odd parity try the same row, then row+1.
            	if(layerMap[oldCol+1][oldRow] == -1 && board.cellIds[oldCol+1][oldRow] != null && cellState[oldCol+1][oldRow] != 2 && cellState[oldCol+1][oldRow] != 3 && ! board.nextColorC[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow]))
                {
                    setCellState(oldCol, oldRow, 1 );
                    
                    cells[0][10+offset].setAnimation(59+grid[oldCol][oldRow] );
                    cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                    
                    cellMarks[oldCol][oldRow]=((oldRow<<16)|(oldCol+1));
                    layerMap[oldCol+1][oldRow]=1;
                    grid[oldCol][oldRow] = -1;
                }
            	else if(layerMap[oldCol+1][oldRow+1] == -1 && board.cellIds[oldCol+1][oldRow+1] != null && oldRow != 6 && cellState[oldCol+1][oldRow+1] != 2 && cellState[oldCol+1][oldRow+1] != 3 && ! board.colorBuffer[oldCol][oldRow].overlaps(board.cellIds[oldCol+1][oldRow+1]))
                {
            		setCellState(oldCol, oldRow, 1);             	
                            
            		cells[0][10+offset].setAnimation(83+grid[oldCol][oldRow]);
                	cellLocks[oldCol][oldRow]=grid[oldCol][oldRow];
                	                	
                	// Example: oldCol 4, oldRow 5 packs as (6<<16)|5 = 393221.
                	cellMarks[oldCol][oldRow]=((oldRow+1)<<16|(oldCol+1));
                	layerMap[oldCol+1][oldRow+1]=1;
                    grid[oldCol][oldRow] = -1;
                }
            }
        }
        
	}
    /**
     * Source for randomInRange; it must be assigned before that method is called.
     */
    private Random random;
	public byte mode = 0;
	public static Cell2 cannon;
	public static Cell2 activeCell;
	public static Cell2[] pieceSprites;
	public static Cell2[] bonusSprites;
	public static Cell2[] slotSprites;
	 /**
	  * Parity flag read by movePiece to pick the neighbour pair for each column.
	  */
	 public byte rowParity = 0;
	    /**
	     * loadBoard writes -1 into bestGrid without allocating it, so it must already hold that
	     * many columns of at least 7 rows.
	     */
	    public int[][] bestGrid;
	    /**
	     * Running count of piece-bearing cells; the loaders only ever add to it.
	     */
	    public byte pieceCount;
	    public byte reserveCount;
	    
	    /**
	     * In compactPieces, first a mark per piece type (-1 unused, 1 used), then the shuffled
	     * list of replacement types.
	     */
	    public int[] columnHeights;
	    /**
	     * In compactPieces, the ascending list of piece types in use, matched by position with
	     * columnHeights.
	     */
	    public int[] columnTops;

		
		/**
		 * Example: min 2, max 5 gives a span of 4; nextInt() % 4 lies in -3..3, its absolute value
		 * in 0..3, and the result in 2..5. The code needs max >= min, because a span of zero
		 * divides by zero.
		 */
		public int randomInRange(int min, int max)
		 {
			return Math.abs(random.nextInt() % (max + 1 - min)) + min;
		 }
		
		public int larger(int num1, int num2)
	    {
	        return Math.max(num1, num2);
	    }
		
		 /**
		  * Picks a colour resource from one of two id bases by board.currentColor, offset by
		  * board.nextColorA. It then reads a count byte followed by that many rows of seven values
		  * into altGrid.
		  */
		 public void loadLevelColors()
		    {
		        if (board.currentColor == 0)
		        {
		        	BaseScreen.resourceData = ResourceLoader.load(0xd400 +  board.nextColorA);
		        }
		        else
		            BaseScreen.resourceData = ResourceLoader.load(0xd800 +  board.nextColorA);
		        // The reader works from resourcePos, so it is reset to the start of the newly
		        // loaded data.
		        BaseScreen.resourcePos = 0;
		        byte n =  BaseScreen.readByte();
		        altGrid = new int[n][];
		        for(int i1 = 0; i1<n; ++i1){
		        	// Rows are 11 wide to match the other tables, but only the first 7 entries are
		        	// read; the rest stay 0.
		        	altGrid[i1] = new int[11];
		        	for(int i2 = 0; i2 <7; ++i2){
		        		altGrid[i1][i2]  = BaseScreen.readValue();
		        	}
		        }
		    }

		  protected int[][] cellFlags2;
		  public int[][] cellStates2;
	public int backgroundColor=0x7c2408;
	public Sprite[] items;
    public Assets panel;
    /**
     * Holds the Cell tables (cellIds, nextColorC, colorBuffer) that movePiece tests for presence
     * and overlap.
     */
    GameState board;
    /**
     * Piece type per cell, or -1 for an empty cell.
     */
    protected int[][] grid;
	protected int[][] cellFlags;
	protected int[][] altGrid ;
    /**
     * After a move, the type that left the cell; -1 otherwise.
     */
    protected int[][] cellLocks;
    /**
     * After a move, the packed destination of the piece that left the cell; -1 otherwise.
     */
    protected int[][] cellMarks;
    
    /**
     * -1 while a cell is free as a move target, 1 once a move has claimed it.
     */
    protected int[][] layerMap;
    public int[][] cellState;
    public int[][] cellMarks2;
    public int[][] cellValues;

    public Cell2[][] cells; 
    protected byte moveState = -1;
    int moveLock;
    public Image background;
    public Image logo; 
    /**
     * Ring of free record indices; entries between queueTail and queueHead are handed out.
     */
    int[] freeSlots;
    /**
     * Command records of eight ints: callback, x, y, width, height, subimage, priority and a final
     * field set to 0.
     */
    int[][] scriptCommands;
    int queueHead;
    int queueTail;
    /**
     * Puts every index back into the ring and zeroes each record's first field, which is how
     * releaseSlot marks a record as unused.
     */
    void resetSlots() {
        queueHead = 0;
        queueTail = 0;
        for(int i=0; i<512; i++) {
            freeSlots[i] = i;
            scriptCommands[i][0] = 0;
        }
    }
    
    /**
     * Takes the next free index from the ring and fills that record. When the check fails, the
     * request is dropped without notice.
     */
    void addSlot(int callback, int x, int y, int width, int height, int subimage, int prority) {
        if(queueHead < queueTail+512) {
            // queueHead only grows; the modulo turns it into a ring position.
            int index = freeSlots[queueHead++%511];
            int[] command = scriptCommands[index];
            command[0] = callback;
            command[1] = x;
            command[2] = y;
            command[3] = width;
            command[4] = height;
            command[5] = subimage;
            command[6] = prority;
            command[7] = 0;
        }        
    }
    
    /**
     * Zeroes the record's first field and returns its index at the tail, so addSlot can hand it
     * out again.
     */
    void releaseSlot(int index) {
        scriptCommands[index][0] = 0;
        freeSlots[queueTail++%511] = index;
    }
    
    /**
     * Allocates the pool and fills the ring with 0..511 in order; the other slot methods index
     * these arrays.
     */
    void initSlots() {
        scriptCommands = new int[512][8];
        freeSlots = new int[512];
        queueHead = 0;
        queueTail = 0;
        for(int i=0; i<512; i++) {
            freeSlots[i] = i;
        }
    }
    
    
    public int mode2 =0;
    public int level2;
   	/**
   	 * Reads the fixed board resource: a column-count byte, then 7 values per column. It sets up
   	 * all per-cell tables and board's Cell tables, with each cell starting with no lock, mark or
   	 * claim.
   	 */
   	public void loadBoard()
   	{
   			BaseScreen.resourceData = ResourceLoader.load(0xe000);
   		    BaseScreen.resourcePos = 0;
   		    int cellIdx = BaseScreen.readByte();
   		    grid = new int[cellIdx][];
   		    cellFlags = new int[cellIdx][];
   		    cellFlags2 = new int[cellIdx][];
   		    cellStates2 = new int[cellIdx][];
   		    cellLocks = new int[cellIdx][];
   		    cellMarks = new int[cellIdx][];
   		    layerMap = new int[cellIdx][];
   		    cellState = new int[cellIdx][];
   		    cellMarks2 = new int[cellIdx][];
   		    cellValues = new int[cellIdx][];
   		    board.cellCount = new int[cellIdx][];
   		    board.cellIds2 = new int[cellIdx][];
   		    board.cellIds = new Cell[cellIdx][];
   		    board.nextColorC = new Cell[cellIdx][];
   		    board.nextColorD = new Cell[cellIdx][];
   		    board.colorBuffer = new Cell[cellIdx][];
   		        for (int i1 = 0; i1 < cellIdx; ++i1) {
   		            grid[i1] = new int[11];
   		            cellFlags2[i1] = new int[11];
   		            cellStates2[i1] = new int[11];
   		            cellLocks[i1] = new int[11];
   		            cellMarks[i1] = new int[11];
   		            layerMap[i1] = new int[11];
   		            cellState[i1] = new int[11];
   		            cellMarks2[i1] = new int[11];
   		            cellValues[i1] = new int[11];
   		            board.cellCount[i1] = new int[11];
   		            board.cellIds2[i1] = new int[11];
   		            board.cellIds[i1] = new Cell[11];
   		            board.nextColorC[i1] = new Cell[11];
   		            board.nextColorD[i1] = new Cell[11];
   		            board.colorBuffer[i1] = new Cell[11];
   		            int i2=0;
   		            do {
   		                grid[i1][i2] = BaseScreen.readValue();
   		                // Types -1, 9, 13, 10, 11, 14 and 4 are not counted as pieces.
   		                if (grid[i1][i2] != -1 && grid[i1][i2] != 9 && grid[i1][i2] != 13 && grid[i1][i2] != 10 && grid[i1][i2] != 11 && grid[i1][i2] != 14 && grid[i1][i2] != 4) {
   		                    ++pieceCount;
   		                }
   		                
   		                cellLocks[i1][i2] = -1;
   		                
   		             bestGrid[i1][i2] = -1;
   		                cellMarks[i1][i2] = -1;
   		                layerMap[i1][i2] = -1;
   		             cellStates2[i1][i2] = 0;
   		                cellValues[i1][i2] = grid[i1][i2];
   		                cellFlags2[i1][i2] = -1;
   		                if (grid[i1][i2] != -1) {
   		                    // Occupied cells get state 0 and empty ones -1.
   		                    setCellState(i1, i2, 0);
   		                } else {
   		                    setCellState(i1, i2,-1);
   		                }
   		                
   		              // cellMarks2 is 1 exactly when setCellState has left the cell's state at 0.
   		              if ( cellState[i1][i2] == 0) {
   		            	cellMarks2[i1][i2] = 1;
   		            } else {
   		            	cellMarks2[i1][i2] = -1;
   		            }
   		            // Runs once per cell, so the type tables end up all -1 before compactPieces
   		            // runs.
   		            for (int i3 = 0; i3 < columnHeights.length; ++i3) {
   		                columnHeights[i3] = -1;
   		                columnTops[i3] = -1;
   		            }
   		              ++i2; }
   		            while (i2 < 7);
   		        }
   	}
   	/**
   	 * Like loadBoard, but the resource is chosen by mode (level2 or mode2). It also allocates
   	 * cellFlags rows and then derives the reserve.
   	 */
   	public void loadLevel()
   	{
   		if (mode == 0) {
   			BaseScreen.resourceData = ResourceLoader.load(2048 + level2);
   		} else {
   			BaseScreen.resourceData = ResourceLoader.load(0xdc00 + mode2);
   		}
   		    BaseScreen.resourcePos = 0;
   		    int cellIdx = BaseScreen.readByte();
   		    grid = new int[cellIdx][];
   		    cellFlags = new int[cellIdx][];
   		    cellFlags2 = new int[cellIdx][];
   		    cellStates2 = new int[cellIdx][];
   		    cellLocks = new int[cellIdx][];
   		    cellMarks = new int[cellIdx][];
   		    layerMap = new int[cellIdx][];
   		    cellState = new int[cellIdx][];
   		    cellValues = new int[cellIdx][];
   		    board.cellCount = new int[cellIdx][];
   		    board.cellIds2 = new int[cellIdx][];
   		    board.cellIds = new Cell[cellIdx][];
   		    board.nextColorC = new Cell[cellIdx][];
   		    board.nextColorD = new Cell[cellIdx][];
   		    board.colorBuffer = new Cell[cellIdx][];
   		        for (int i1 = 0; i1 < cellIdx; ++i1) {
   		            grid[i1] = new int[11];
   		            cellFlags[i1] = new int[11];
   		            cellFlags2[i1] = new int[11];
   		            cellStates2[i1] = new int[11];
   		            cellLocks[i1] = new int[11];
   		            cellMarks[i1] = new int[11];
   		            layerMap[i1] = new int[11];
   		            cellState[i1] = new int[11];
   		            cellValues[i1] = new int[11];
   		            board.cellCount[i1] = new int[11];
   		            board.cellIds2[i1] = new int[11];
   		            board.cellIds[i1] = new Cell[11];
   		            board.nextColorC[i1] = new Cell[11];
   		            board.nextColorD[i1] = new Cell[11];
   		            board.colorBuffer[i1] = new Cell[11];
   		            int i2=0;
   		            do {
   		                grid[i1][i2] = BaseScreen.readValue();
   		                // This count does include type 4, unlike the one in loadBoard.
   		                if (grid[i1][i2] != -1 && grid[i1][i2] != 9 && grid[i1][i2] != 13 && grid[i1][i2] != 10 && grid[i1][i2] != 11 && grid[i1][i2] != 14) {
   		                    ++pieceCount;
   		                }
   		                
   		                cellLocks[i1][i2] = -1;
   		                
   		             cellMarks[i1][i2] = -1;
   		                layerMap[i1][i2] = -1;
   		             cellStates2[i1][i2] = 0;
   		                cellValues[i1][i2] = grid[i1][i2];
   		                cellFlags2[i1][i2] = -1;
   		                if (grid[i1][i2] != -1) {
   		                    setCellState(i1, i2, 0);
   		                } else {
   		                    setCellState(i1, i2,-1);
   		                }
   		              ++i2; }
   		            while (i2 < 7);
   		        }

   		    // the board holds 77 cells; the empty ones form the reserve
   		    reserveCount = (byte)(77 - pieceCount);
	            
	            // Example: 50 pieces give a reserveCount of 27 and a reserveTotal of 54. Because
	            // pieceCount is only incremented, it must be zero before the call.
	            board.reserveTotal = reserveCount*2;

   		    for (int i3 = 0; i3 < columnHeights.length; ++i3) {
   		        columnHeights[i3] = -1;
   		        columnTops[i3] = -1;
   		    }
   	}
   	/**
   	 * Gathers the piece types on the board into a list, shuffles a copy, and rewrites every piece
   	 * so that each old type becomes its shuffled partner. Each rewritten cell then plays animation
   	 * 156. Types in the skip list keep their values.
   	 */
   	public void compactPieces()
   	{
   		 for (int p = 0; p < 11; ++p) {
   		     for (int p2 = 0; p2 < 7; ++p2) {
   		         // A type value indexes columnHeights directly, so it must be smaller than that
   		         // array's length.
   		         if (grid[p][p2] != -1 && grid[p][p2] != 9 && grid[p][p2] != 10 && grid[p][p2] != 11 && grid[p][p2] != 13 && grid[p][p2] != 16 && grid[p][p2] != 17 && grid[p][p2] != 18 && grid[p][p2] != 19 && grid[p][p2] != 22 && grid[p][p2] != 21 && grid[p][p2] != 23 && grid[p][p2] != 13 && grid[p][p2] != 14 && grid[p][p2] != 4 && columnHeights[grid[p][p2]] == -1) {
   		             columnHeights[grid[p][p2]] = 1;
   		         }
   		     }
   		 }


   		 // Compacts in place: moveLock never exceeds p4, so writes land only on entries already
   		 // read. Example: used types {0,2,5} give columnTops and columnHeights of [0,2,5] and a
   		 // moveLock of 3. This relies on moveLock being 0 on entry.
   		 for (int p4 = 0; p4 < columnHeights.length; ++p4) {
   		     if (columnHeights[p4] != -1) {
   		    	 columnTops[moveLock] = p4;
   		    	 columnHeights[moveLock] = p4;
   		         ++moveLock;
   		     }
   		 }
   		 
   		 // Only the first moveLock entries of columnHeights are permuted; columnTops keeps the
   		 // original order.
   		 shuffleOrder(moveLock);
   		 
   		 // replace each piece type by its shuffled counterpart
   		 for (int p5 = 0; p5 < 11; ++p5) {
   		     for (int p6 = 0; p6 < 7; ++p6) {
   		           if (grid[p5][p6] == -1||grid[p5][p6] == 9||grid[p5][p6] == 10||grid[p5][p6] == 11||grid[p5][p6]==13||grid[p5][p6]==16
   		        		   ||grid[p5][p6]==17||grid[p5][p6]==18||grid[p5][p6]==19||grid[p5][p6]==22
   		        		   ||grid[p5][p6]==21||grid[p5][p6]==23||grid[p5][p6]==13||grid[p5][p6]==14||grid[p5][p6]==4)
      		        	   continue;
   		           // Linear search for the type's position. Example: after a shuffle to [5,0,2],
   		           // type 0 becomes 5, 2 becomes 0 and 5 becomes 2.
   		           int k=0;
   		           while(k< moveLock){
   		         		if(grid[p5][p6] == columnTops[k])
   	            		{
   		         			grid[p5][p6]=columnHeights[k];
   		         			break;
   	            		}
   	            		++k;
   	            	}
   		           
   	            	// The index reverses the column order: column 10, row 0 maps to 10, and column
   	            	// 0, row 6 maps to 10+70+6 = 86.
   	            	cells[0][10 +((10-p5)*7+p6)].setAnimation(156);
   		     }
   		 }
   	}
   	/**
   	 * Swaps each of the first number entries of columnHeights with a randomly chosen one, using a
   	 * freshly created Random. When number is 0 the loop does not run.
   	 */
   	public void shuffleOrder(int number)
   	{
   		Random dd = new Random();
   		for (int i = 0; i <number; ++i) {
            int j = dd.nextInt(number);

            int tempColumnHeight = columnHeights[i];
            columnHeights[i] = columnHeights[j];
            columnHeights[j] = tempColumnHeight;
        }
   	}


}
