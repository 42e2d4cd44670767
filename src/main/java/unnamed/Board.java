package unnamed;

import java.util.Random;

/**
 * The backgammon position. The points array holds 28 counts, positive for red
 * checkers (player 1) and negative for green checkers (player -1). Points are
 * numbered from each player's own view: 1 to 24 on the board, 25 for the bar
 * and 0 for borne off checkers. Green's point p is index p - 1 and red's point
 * p is index 24 - p; indices 24 and 25 hold the green and red bar, 26 and 27
 * the green and red borne off checkers.
 */

public final class Board {

    public int[] points = new int[28];
    
	public int cubeValue, turn;
	   
    public boolean shortSetup;
    public boolean strictMode;

    private static int resultCount;
    /** deepest move index reached in the current search, -1 if none */
    private static int forcedPoint;
    /** scratch boards used when expanding moves, one per search depth */
    private static Board[] workBoards = new Board[ 4 ];
    /** the highest point held by the player, per search depth */
    private static int[] highestPoint = new int[5];
    /** dice to play in order, -1 ends the list */
    private static int[] dice = new int[5];
    /** each point this player may move from */
    private static int[] fromPoints = new int[4];
    /** each point this player is moving to */
    private static int[] dieSteps = new int[4];
    /** the player currently considering possible moves */
    private static int player;
       
    /** the move being recorded during a search */
    private static Action scratchMove = new Action();
    /** list receiving the moves found by a search */
    private static ObjectList resultList = new ObjectList( 32 );
	/**
	 * One random key per index and count column. The column is count + 15, so -15 maps to column 0
	 * and 15 to column 30.
	 */
	public static int[][] hashKeys = new int[28][31];
	
	
	static{
	    // Unseeded, so hash values differ from run to run.
	    Random random = new Random();  
	    fillHashKeys( hashKeys, random );              
	    // One scratch board per search depth 0 to 3.
	    for( int i = 0; i < workBoards.length; i++ ) {
	    	workBoards[ i ] = new Board();
	    }
	}

	private static void fillHashKeys( int[][] hks, Random random ){
		for( int i = 0; i < 28; i++ ) {
			for( int ii = 0; ii < hks[ i ].length; ii++ ) {
				hks[ i ][ ii ]  = random.nextInt();
			}
		}
	}
	
    /** creates a board set up with the starting position, the short one if requested */
    public Board( boolean shortSetup ) {
    	this.shortSetup = shortSetup;
        setupStart();
    }
    
    /** Creates a board set up with the full starting position */ 
    public Board() {
        this( false );
    }
    
    /** xors the hash keys of all point counts with the turn and the cube value */
    public final int hashCode() {
    	// Uses the same fields as equals, so equal boards give equal hashes. shortSetup and
    	// strictMode take part in neither.
    	int result = 0;
    	for( int i = 0; i < 28; i++ ) {
    		result ^= hashKeys[ i ][ points[ i ] + 15 ];
    	}
    	result ^= turn;
    	result ^= cubeValue;         	
    	return result;
    }
        
    public final boolean equals( Object o ){
    	if( !( o instanceof Board ) ) {
    		return false;
    	}
    	final Board below = ( Board )o;
    	for( int i = 0; i < 28; i++ ) {
    		if( points[ i ] != below.points[ i ] ) {
    			return false;
    		}
    	}
    	if( turn != below.turn ) {
    		return false;
    	}
    	if( cubeValue != below.cubeValue ) {
    		return false;
    	}
    	return true;
    }

    /** maps a point seen from the given player to an index into points */
    private static int toIndex( final int player, final int point ) {
    	// Green's point 1 is index 0 and its point 24 is index 23. Red's point 1 is index 23 and
    	// its point 24 is index 0. Green's point p and red's point 25 - p therefore share an
    	// index.
    	if( point == 25 ) {
    		return player == -1 ? 24 : 25;
    	} else if( point == 0 ) {
    		return player == -1 ? 26 : 27;
    	} else {
    		return player == -1 ? point - 1 : 24 - point;
    	}
    }
    
    /** can the die at the given index be played from the given point ? */
    private final boolean canMoveTo( final int player, final int from, final int index ) {
        final int diceThrow = dice[ index ];
        // The checker lands on the board at from - die, e.g. from 8 with a 3 lands on 5. That
        // point may hold at most one opposing checker. strictMode also refuses a point that
        // already holds five of the player's own checkers.
        if( from > diceThrow ) {
        	final int steps = getPoint( player, from - diceThrow );
        	boolean accepted;
        	if( player < 0 ) {
        		accepted = steps <= 1;
        		if( strictMode && ( steps <= -5 ) ) {
        			accepted = false;
        		}
        	} else {
        		accepted = steps >= -1;
        		if( strictMode && ( steps >= 5 ) ) {
        			accepted = false;
        		}
        	}
            return accepted;
        }
        // bearing off: exact throw from the home board, or higher throw from the highest point
        final int highest = highestPoint[ index ];
        if( from == diceThrow && highest <= 6 ) {
            return true;
        }
        // A larger die bears off only from the highest point held. Since from is then below the
        // die, that point is at most 5, so every checker is home.
        return from == 0 ? false : ( highest == from ? true : false );
    }

    /** 
     * Moves a checker of the given player from the 'from' point to the 'to' point.
     */
    private void movePiece( final int player, final int from, final int to ) {
        final int fromIndex = toIndex( player, from );
        final int toIndex = toIndex( player, to );
        // The sign of the source decides the direction: green counts move toward zero at the
        // source and become more negative at the target.
        if( points[ fromIndex ] < 0 ) {
            ++points[ fromIndex ];
            --points[ toIndex ];
        } else {
            --points[ fromIndex ];
            ++points[ toIndex ];
        }
    }
    
/** 
 * Applies a move to the Board, moving a checker from the given 'from'
 * point to the given destination and sending a hit blot to the bar.
 *
 * @param player -1 for green or 1 for red
 * @param from Starting point, 25 for the bar.
 * @param to    Ending point, 0 means bear off.
 */
    public final void applyMove( final int player, final int from, final int to ) {
        if( player != -1 && player != 1 ) {
            throw new IllegalArgumentException();
        }

        // The destination count is read from the mover's view. Point 0 is the mover's own borne
        // off pile, so it can never be a hit.
        final int oldPieces = getPoint( player, to );
        final int oldOwner = sign( oldPieces );
        int pieces = oldPieces < 0 ? -oldPieces : oldPieces;
        
        // An empty point has owner 0 but zero pieces, so it passes both checks.
        if( pieces > 1 && oldOwner != player ) {
            throw new IllegalArgumentException( "inconsistency: destination used " + to + " (" + pieces + ") from:" + from );
        }
        if( pieces == 1 && oldOwner != player ) {
            // The hit must come first. If the mover's checker landed on the blot first, the
            // opposing counts would cancel to 0. flipIndex turns red's 5 into green's 20.
            movePiece(  opponentOf( player ), flipIndex( to ), 25 );
        }
        movePiece( player, from, to );
    }




    /** Finds the number of checkers on the given point seen from the given player.
     * Positive numbers for player RED. Negative numbers for player GREEN.
     */
    public final int getPoint( final int player, final int point ) {
        return points[ toIndex( player, point ) ];
    }

    /** sets the number of checkers on the given point seen from the given player. Positive numbers for player RED. Negative numbers for player GREEN. */
    public final void setPoint( final int player, final int point, final int holding ) {
        points[ toIndex( player, point ) ] = holding;
    }
   
	  /** calculates the number of pips remaining for green and red, x describing red, y describing green */
	  public final Point getPipCounts() {  	
    	// Each checker counts its point number and the bar counts 25; borne off checkers count
    	// nothing. The starting position gives 167 for each side: 2x24 + 5x13 + 3x8 + 5x6.
    	int red = 0;
    	int green = 0;
    	for( int i = 1; i <= 24; i++ ) {
    		// +ve -> r, -ve g
    		final int greenCount = getPoint( -1, i );
    		if( greenCount < 0 ) {
    			green -= greenCount * i;
    		}
    		final int redCount = getPoint( 1, i );
    		if( redCount > 0 ) {
    			red += redCount * i;
    		}
    	}
    	final int greenCount = getPoint( -1, 25 );
    	if( greenCount < 0 ) {
    		green -= greenCount * 25;
    	}
    	final int redCount = getPoint( 1, 25 );
    	if( redCount > 0 ) {
    		red += redCount * 25;
    	}
    	Point pips = new Point();
    	pips.positionX = red;
    	pips.positionY = green;
    	return pips;
    }
	
	  /** returns the pip counts (x red, y green) and, as width and height, red's and green's pip counts
	   * plus two per checker, one more per checker on the 1-point and one less per occupied home board point */
	  public final Box getScoreInfo() {
		 // Checkers on the bar get no extra. In the starting position red's extra is 4 + 10 + 6 +
		 // 10 - 1 = 29, so width is 167 + 29 = 196.
		 Box result = new Box();
    	int red = 0;
    	int green = 0;
    	int greenExtra = 0;
    	int redExtra = 0;
    	for( int i = 1; i <= 24; i++ ) {
    		// +ve -> r, -ve g
    		final int greenCount = getPoint( -1, i );
    		if( greenCount < 0 ) {
    			green -= greenCount * i;
    			greenExtra -= greenCount * 2;
    			if( i <= 6 ) {
    			    if( i == 1 ) {
    				    greenExtra -= greenCount;
                     }
    				greenExtra--;
    			}
    		}
    		final int redCount = getPoint( 1, i );
    		if( redCount > 0 ) {
    			red += redCount * i;
    			redExtra += redCount * 2;
    			if( i <= 6 ) {
    			    if( i == 1 ) {
    				    redExtra += redCount;
                    }
    				redExtra--;
    			}
    		}
    	}
    	final int greenCount = getPoint( -1, 25 );
    	if( greenCount < 0 ){
    		green -= greenCount * 25;
    	}
    	final int redCount = getPoint( 1, 25 );
    	if( redCount > 0 ){
    		red += redCount * 25;
    	}
    	result.positionX = red;
    	result.positionY = green;
    	result.width = red + redExtra;
    	result.height = green + greenExtra;
    	return result;
    }
    
    /** returns true if the board holds exactly 15 red and 15 green checkers */
    public final boolean hasAllCheckers() {
    	int red = 0;
    	int green = 0;
    	// Sums every index, the bar and borne off included, so the result is true for any full set
    	// of 15 per side wherever the checkers stand.
    	for( int i = 0; i < 28; i++ ) {
    		if( points[ i ] > 0 ) {
    			red += points[ i ];
    		} else {
    			green += points[ i ];
    		}
    	}
    	if( red == 15 ) {
    		if( green == -15 ) {
    			return true;
    		}
    	}
    	return false;
    }

    /** are the checkers arranged as in the starting position ? */
    public final boolean isStartingPosition() {
    	// Only the listed points are compared. Both setups hold 15 checkers per side: 4+3+4+2+2
    	// and 5+3+5+2.
    	if( shortSetup ) {
	    	if( getPoint( -1, 24 ) != -2 ) return false;
	    	if( getPoint( -1, 23 ) != -2 ) return false;
	    	if( getPoint( -1, 13 ) != -4 ) return false;
	    	if( getPoint( -1, 8 ) != -3 ) return false;
	    	if( getPoint( -1, 6 ) != -4 ) return false;
	    	if( getPoint( 1, 24 ) != 2 ) return false;
	    	if( getPoint( 1, 23 ) != 2 ) return false;
	    	if( getPoint( 1, 13 ) != 4 ) return false;
	    	if( getPoint( 1, 8 ) != 3 ) return false;
	    	if( getPoint( 1, 6 ) != 4 ) return false;
	    	return true;	    	
    	}
    	    	
    	if( getPoint( -1, 24 ) != -2 ) return false;
    	if( getPoint( -1, 13 ) != -5 ) return false;
    	if( getPoint( -1, 8 ) != -3 ) return false;
    	if( getPoint( -1, 6 ) != -5 ) return false;
    	if( getPoint( 1, 24 ) != 2 ) return false;
    	if( getPoint( 1, 13 ) != 5 ) return false;
    	if( getPoint( 1, 8 ) != 3 ) return false;
    	if( getPoint( 1, 6 ) != 5 ) return false;
    	return true;
    }     

    private void clearPoints() {
        for( int i = 0; i < 28; i++ ) {
            points[ i ] = 0;
        }
    }

    private void resetBoard() {
        clearPoints();
        cubeValue = 1;
        // Turn 0 means that neither side owns the cube.
        turn = 0;
    }     
        
    /** creates the starting position */
    public final void setupStart() {
        resetBoard();
        if( shortSetup ) {
	        for( int i = -1; i <= 1; i += 2 ) {
	            setPoint( i, 6, 4 * i );
	            setPoint( i, 8, 3 * i );
	            setPoint( i, 13, 4 * i );
	            setPoint( i, 23, 2 * i );
	            setPoint( i, 24, 2 * i );
	     
	        }        	
        } else {
	        for( int i = -1; i <= 1; i += 2 ) {
	            setPoint( i, 6, 5 * i );
	            setPoint( i, 8, 3 * i );
	            setPoint( i, 13, 5 * i );
	            setPoint( i, 24, 2 * i );
	        }
        }
    }
    
    /**
     * swaps the colours of all checkers, each keeping its point as seen from its owner,
     * and swaps the cube owner.
     */
    public final Board flip() {
    	// Builds the result on a separate board, so reading this board is not disturbed by the
    	// writes. Green's count on its point i becomes red's count on red's point i. The cube
    	// value is kept, and this board is returned, not a copy.
    	Board result = new Board();	
    	result.resetBoard();
        for( int i = 0; i <= 25; i++ ) {
        	final int toFlipGreen = getPoint( -1, i );
        	if( sign( toFlipGreen ) == -1 ) {
        	    result.setPoint( 1, i, Math.abs( toFlipGreen ) * 1 );
        	}
        	final int toFlipRed = getPoint( 1, i );
        	if( sign( toFlipRed ) == 1 ) {
        	    result.setPoint( -1, i, Math.abs( toFlipRed ) * -1 );
        	}
        }
        System.arraycopy( result.points, 0, points, 0, 28 );              
        if( turn == -1 ) {
            turn = 1;
        } else if( turn == 1 ) {
            turn = -1;
        }
        return this;
	}
	
	public final void offerDouble( final int controller ) {
	    // After a double the other side owns the cube: a double by green gives turn 1. No upper
	    // bound applies, e.g. 32 becomes 64.
	    turn = controller == -1 ? 1 : -1;
	    cubeValue *= 2;
	}

	/** halves the cube again; at a cube of 1 the turn is cleared */
    public final void undoDouble() {
        // 4 becomes 2 with the turn swapped back. Reaching 1 clears the turn.
        turn = turn == -1 ? 1 : -1;
		cubeValue /= 2;
		if( cubeValue <= 1 ) {
		    cubeValue = 1;
			turn = 0;
		}
    }

    /** 
     * has the argument player borne off all checkers ? 
     */
    public final boolean hasWon( final int player ) {
        // abs lets the same test serve both signs.
        if( Math.abs( getPoint( player, 0 ) ) == 15 ) {
            return true;
        }
        return false;
    }

    /** 1 for a single game, 2 for a gammon, 3 for a backgammon won by the argument player */
    public final int getWinType( final int player ) {
    	final int opponent = opponentOf( player );
    	int result = 1;
    	// A gammon when the opponent has borne off nothing. It becomes a backgammon when the
    	// opponent also has a checker in the winner's points 1-6 or on the bar.
    	if( getPoint( opponent, 0 ) == 0 ) {
    		result = 2;
      		for( int i = 1; i <= 6; i++ ) {
                final int position =  getPoint( player, i );
                final int occupier = sign( position );
                if( occupier == opponent ) {
                	// opponent still has a checker in the winner's home board
                	result = 3;
                	break;
                }
            }
            // opponent checkers on the bar also make a backgammon
    		final int bar = getPoint( opponent, 25 );
    		if( bar != 0 ) {
    			result = 3;
    		}
    	}
	    return result;
	}

	/** returns {-1, 0, +1} as indicates whether {less than, equal to, exceeds} */
    public final static int sign( final int c ) {
		if( c == 0 ) return 0;
        return ( c < 0 ? -1 : +1 );
    }
	
    public final static int opponentOf( final int ve ) {
        return ve * -1;
    }

	/** returns the point seen from the other player: 0 and 25 stay, n becomes 25 - n */
	private static int flipIndex( final int point ) {
	    // 1 and 24 swap, as do 6 and 19.
	    return point == 25 || point == 0 ? point : 25 - point;
	}


	/**
	 * searches all moves for the given dice and stores them in results
	 * 
	 * @param player
	 *            -1 for green or 1 for red
	 * @param dice1
	 *            value of the first die
	 * @param dice2
	 *            value of the second die
	 * @param results
	 *            a list which may be reused between searches
	 * @return the number of moves found
	 */
	public final int generateMoves( int player, final int dice1, final int dice2, ObjectList results ) {
        // The search state is static and shared by all boards, so only one search runs at a time.
        synchronized( workBoards ) {  
	        if( player != 1 && player != -1 ) {
		        throw new IllegalArgumentException( "player neither RED or GREEN:" + player );
	        }
	        Board.player = player;
	        
        	// Non-doubles fill two entries and doubles fill four. The -1 at index 4 keeps
        	// dice[depth + 1] readable up to depth 3.
        	dice[ 4 ] = -1;
        	dice[ 0 ] = dice1;
        	dice[ 1 ] = dice2;
        	if( dice1 == dice2 ) {
        		dice[ 2 ] = dice[ 3 ] = dice1;
        	} else {
        		dice[ 2 ] = dice[ 3 ] = -1;
        	}  
	        forcedPoint = -1;
	        resultCount = 0;
	     
	        // The caller's list is cleared and filled. It stays referenced until the next search.
	        resultList = results;
	        resultList.clear();
	        
	        workBoards[ 0 ].copyFrom( this );
        
	        searchFrom( 0, 25 );
	        // try the other order of the dice as well
	        if( dice2 != dice1 ) {
        	    // With this second order, a move that plays both dice is searched once per order.
        	    dice[ 0 ] = dice2;
        	    dice[ 1 ] = dice1;
        	    dice[ 2 ] = dice[ 3 ] = -1;
        	    searchFrom( 0, 25 );
	        }
	    
	        pruneResults();
	        return resultCount;
        }
	}
	
	/** 
	 * adds a copy of the scratchMove to the results
	 */
	private static void recordResult() {
	    Action result = scratchMove.copy();
	    resultList.add( result );
	    ++resultCount;
	}

	/** returns the point seen from the other player: 0 and 25 stay, n becomes 25 - n */
	public final static int mirrorPoint( final int point ) {
		return ( point != 25 && point != 0 ) ? 25 - point : point; 
	}

	
	/** 
	 * removes moves that use fewer dice than the longest found; otherwise, if some move
	 * does not start with a step of the smaller die, removes the moves that do
	 */
	private static void pruneResults() {
        boolean stillSearching = true;
            
	    // forcedPoint is the deepest die index any recorded move reached. Moves leaving that step
	    // unused are dropped, e.g. with 6-5 the single-die moves go when some move plays both.
	    if( forcedPoint >= 1 ) {
            for( int i = 0; i < resultCount; i++ ) {
                Action resultSegment = ( Action )resultList.get( i );
                if( resultSegment.fromPoints[ forcedPoint ] == -1 ) {
                    resultList.removeAt( i );
                    --resultCount;
                    --i;
                }
            }
	        return;
	    }
        
	    // Reached when at most one die was played. If some move starts with a step other than the
	    // smaller die, e.g. the 5 of 5-2, the moves starting with a 2-step are removed.
	    final int minDie = Math.min( dice[ 0 ], dice[ 1 ] ); 
        for( int i = 0; stillSearching && i < resultCount; i++ ) {
            Action resultSegment = ( Action )resultList.get( i );
            // Bearing off with a larger die gives a shorter step: from 3 with a 5 gives 3, which
            // does not count as the smaller die.
            if( resultSegment.fromPoints[ 0 ] - resultSegment.toPoints[ 0 ] != minDie ) {
                stillSearching = false;
            }
        }
        if( stillSearching ) {
            return;
        }   
    
        for( int i = 0; i < resultCount; i++ ) {
            Action resultSegment = ( Action )resultList.get( i );
            if( resultSegment.fromPoints[ 0 ] - resultSegment.toPoints[ 0 ] == minDie ) {
                resultList.removeAt( i );
                --resultCount;
                --i;
            }
        }    
	}


	/** stores the steps up to the given depth in the scratchMove, marking the rest with -1 */
	private static void storeMove( final int distance_into_search ) {
	    // For a move, state holds a die value of 1-6, never 7, so applyMove treats the record as
	    // a move.
	    scratchMove.state = dice[ 0 ];
	    scratchMove.kind = dice[ 1 ];
	    scratchMove.player = player;
	    int index;
		for( index = 0; index <= distance_into_search; index++ ) {
		    // Points 0 to 25 fit in a byte.
		    scratchMove.fromPoints[ index ] = ( byte )fromPoints[ index ];
		    scratchMove.toPoints[ index ] = ( byte )dieSteps[ index ];
		}
		for( ; index < 4; index++ ) {
		    scratchMove.fromPoints[ index ] = -1;
		    scratchMove.toPoints[ index ] = -1;
		}
	}
	
	/**
	 * Recursively tries to play the die at the given depth from every point
	 * not above the limit and records each complete move.
	 * 
	 * @param distanceIntoSearch
	 *            index of the die being played, 0 on the first call
	 * @param limit
	 *            highest point to start from; used with doubles to avoid
	 *            finding the same move in several orders
	 */
	private final void searchFrom( final int distanceIntoSearch, final int limit ) {
	    // The first loop covers the points above the limit. The second loop updates the value as
	    // it descends, so when point i is tried, every own point at or above i has been counted.
	    highestPoint[ distanceIntoSearch ] = 0;
	    for( int i = 25; i > limit; i-- ) {
	        final int canMoveCount = workBoards[ distanceIntoSearch ].getPoint( player, i );
	        if( i > highestPoint[ distanceIntoSearch ] && sign( canMoveCount ) == player ) {
	            highestPoint[ distanceIntoSearch ] = i;
	        }
	    }
		for( int i = limit; i >= 0; i-- ) {
		    final boolean mustMoveToOrMissiblity = workBoards[ distanceIntoSearch ].getPoint( player, 25 ) != 0;
		    // checkers on the bar must enter before any other checker moves
		    if( mustMoveToOrMissiblity && i < 25 ) {
				return ;
			}
		    
		    final int canMoveCount = workBoards[ distanceIntoSearch ].getPoint( player, i );
			if( sign( canMoveCount ) == player ) {
			    if( i > highestPoint[ distanceIntoSearch ] ) {
			        highestPoint[ distanceIntoSearch ] = i;
			    }
				if( workBoards[ distanceIntoSearch ].canMoveTo( player, i, distanceIntoSearch ) ) {
					fromPoints[ distanceIntoSearch ] = i;
					// The target point, clamped at 0 for bearing off with a larger die: from 3
					// with a 5 gives 0.
					dieSteps[ distanceIntoSearch ] = Math.max( 0, i - dice[ distanceIntoSearch ] );
					if( dice[ distanceIntoSearch + 1 ] == -1 ) {
						// last die played: the move is complete
						forcedPoint = Math.max( distanceIntoSearch, forcedPoint );
						storeMove( distanceIntoSearch );
						recordResult();
					} else {
						workBoards[ distanceIntoSearch + 1 ].copyFrom(workBoards[ distanceIntoSearch ] );
						workBoards[ distanceIntoSearch + 1 ].applyMove( player, fromPoints[ distanceIntoSearch ], dieSteps[ distanceIntoSearch ] );
						// With doubles the next die starts at this point or lower. For 3-3, 13
						// then 8 is searched, but 8 then 13 is never tried.
						searchFrom( distanceIntoSearch + 1, dice[ 0 ] == dice[ 1 ] ? i : 25 );
				
						workBoards[ distanceIntoSearch + 1 ].copyFrom( workBoards[ distanceIntoSearch ] );
					}
				} else { 
				    // cannot enter from the bar with the first die
				    if( i == 25 && distanceIntoSearch == 0 ) {
				        return ;
				    }
				    // die cannot be played: record the move made so far
			        if( i == 25 || ( distanceIntoSearch > 0 && distanceIntoSearch > forcedPoint )  ) {
						// Records the steps played so far, up to depth - 1.
						forcedPoint = Math.max( distanceIntoSearch - 1, forcedPoint );
						storeMove( distanceIntoSearch - 1 );
						recordResult();
					}
			    }
			}
		}
	}

    /** applies a recorded action: a double, taking back a double, or a move of up to four steps */
    public final void applyMove( Action move ) {
        // State 7 marks a cube action: kind 1 doubles and kind 3 takes the double back. Any other
        // kind changes nothing.
        if( move.state == 7 ) {
            if( move.kind == 1 ) {
                offerDouble( move.player );
            } else if( move.kind == 3 ) {
                undoDouble();
            }
        } else {
            for( int i = 0; i < 4; i++ ) {
                // -1 ends the steps of a move.
                if( move.fromPoints[ i ] == -1 ) {
                    break;
                }     
                applyMove( move.player, move.fromPoints[ i ], move.toPoints[ i ] );
            }
        }	    
    }

    /** returns true while the checkers of both sides are still in contact */
    public final boolean hasContact() {        
        int highestGreen = 1;
        int lowestRed = 24;        
        if( ( getPoint( 1, 25 ) ) != 0 && ( getPoint( -1, 0 ) ) != 15 ) {
        	return true;
        }
        // Both colours are read in green's numbering, where point 25 is green's bar. Green on 10
        // and red on green's 8 must still pass each other.
        for( int i = 1; i <= 25; i++ ) {
            final int p = getPoint( -1, i );
            if( p != 0 ) {
                if( sign( p ) == -1 ) {
                    highestGreen = Math.max( highestGreen, i );
                } else {
                    lowestRed = Math.min( lowestRed, i );
                }
                if( highestGreen > lowestRed ) {
                	// a green checker lies beyond a red one
                    return true;
                }
            }
        }
        return false;
    }

	public final Board copyFrom( final Board from ) {
        // The values are copied, so the two boards share no array. Returns this for chaining.
        System.arraycopy( from.points, 0, points, 0, 28 );	    
	    cubeValue = from.cubeValue;
	    turn = from.turn;
        shortSetup = from.shortSetup;
        strictMode = from.strictMode;
	    return this;
    }

    public final Board copy() {
    	// new Board() sets up the start first; copyFrom then overwrites every field.
    	Board result = new Board();
        result.copyFrom( this );
        return result;
    }
}
