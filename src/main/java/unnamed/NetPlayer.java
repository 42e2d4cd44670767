package unnamed;

import java.util.Hashtable;
import java.util.Random;

/**
 * A computer player whose searches and cube decisions run on its own worker thread, one queued
 * request at a time.
 */
public class NetPlayer extends PlayerBase
{    
    /**
     * Tolerance used when checking whether a probability is close enough to zero or one
     */
    public static final int EPSILON = FixedMath.fromInt(2) / 10000;
    
    /**
     * Static, so all computer players share one random sequence.
     */
    public static Random random = new Random();
    
    public int noise = 0;
    
    // (Cross)threading related 
    public Thread thread;
    /**
     * The number of queued requests; it is read and changed only while this object's lock is held.
     */
    private int pending = 0;
    public volatile boolean stopped = false;

    // Evaluates positions into equity statistics
    public PositionEvaluator evaluator;

    // Position generating array. Allocated once, in the constructor.
    public ObjectList moveList;

    /* Tracks equity changes (technically, the equity of boards generated with trial moves) */
    public EquityStats window;
    
    // Sending the stats to the MoveChooser object makes it possible to separate the
	// move generation and move selection functions
	public MoveChooser chooser = new MoveChooser();
	
	/* Instance containing cost functions for predicting match winning chances */
	public CostModel costModel;
	
	/* Points each side still needs to win the match */
	public int offsetX;
	public int offsetY;
	
	/* Whether match equities are used */
	public boolean scaled;

	/* Whether one of the sides needs a single point */
	public boolean nearEdge;
	
	/* Temporary storage for position hashcodes (to avoid testing similar positions) */
	private Hashtable seen;
	
	/**
	 * Construct an AI player
	 * 
	 */ 
	public NetPlayer(String s, Game g)
	{
		super(s);
		evaluator = new PositionEvaluator();
		
		// Keep a reference to the game class
		owner = g;

		// Launch the thread
		if (owner != null)
		{
			// Without a game no worker thread is started, and queued requests are never served.
			thread = new Thread(this);
			thread.start();
		}
				
		// Moves are checked in order to eliminate duplicate cases
		moveList = new ObjectList();
		
		// Create a window for evaluating move alternatives
		window = new EquityStats();
		
		seen = new Hashtable();
	}


	public NetPlayer(String s, Game g, int engineId)
	{
		this(s, g);
	}

	/**
	 * Sets the search depth in plies (1 to 3)
	 */
	public final void setDepth(int depth)
	{
		evaluator.setLevel(depth);
	}

	/**
	 * Accepts a resignation of the given level (1 single, 2 gammon, 3 backgammon) when it
	 * gives at least the points expected from playing on
	 */
	public final boolean acceptsResign(int level, Board b, int die1, int die2)
	{
		evaluator.evaluateAtLevel(b, Board.opponentOf(rollIndex), rollIndex, window);
		// The resign is accepted when its level, as an equity, is at least the equity of playing
		// on; e.g. level 2 against an expected 1.5.
		return FixedMath.fromInt(level) >= window.computeEquity();
	}
	
    /**
     * Sets the amount of random noise added to evaluations
     */
    public final void setNoise(int n)
    {
    	if (n < 0) n = 0;
    	// Values are first clamped to 0..796917, then only the four exact levels below are kept;
    	// any other input, such as 100000, turns the noise off.
    	if (n > 796917) n = 796917;

    	switch (n)
    	{    		
    	case 0:
    		noise = 0;
    		break;
    	case 167772:
    		noise = 167772;
    		break;
    	case 503316:
    		noise = 503316;
    		break;
    	case 796917:
    		noise = 796917;
    		break;
    	default:
    		noise = 0;
    	}
    }
    
    /**
     * Queues a cube action for the worker thread
     */
    public final void onDoubleOffered()
    {
    	// jobKind is set before taking the lock, and run reads it only when it takes the next
    	// request. A second call before that request is served replaces the job kind.
    	jobKind = 3;
		synchronized (this)
		{
			signal();
		}
    }

	/**
	 * Set the cube efficiency level of the move chooser.
	 */
	public final void setCubeMode(int t)
	{
		chooser.setLevel(t);
	}
	
    /**
	 * Always reports the player as busy
	 * 
	 * @return true
	 */
	public final boolean isComputer()
	{
		return true;
	}
    
	public final void startTurn(boolean quick, boolean half)
	{
	    // Only a full request (not quick, but half) selects the full search. Every other
	    // combination first tries a quick move.
	    jobKind = (quick == false && half == true) ? 1 : 2;
	    synchronized (this)
        {
            signal();
        }
	}
	
	/* Check is the position simple enough that no analysis should be performed */
	public final boolean isSimple()
	{				
		Board b = owner.board;

		// A cube of 256 or more in a position that still has contact counts as simple, and no
		// analysis is run on it.
		if (b.cubeValue >= 256 && b.hasContact())
			return true;
		
		return false;
	}
	
	/* Decides from the net's evaluation whether to double */
	public boolean wantsToDouble()
	{    	
		// With sound off, this player never doubles.
		if (owner.isSoundOn() == false) return false;
		
	    // Check if there are features that prohibit quick moves from being made
		if (owner.getSideOnRoll() != rollIndex && owner.isJacoby()) return false;
		Board board = owner.board;

		// Only the cube's owner, or either side with the cube centred, may double
		if (board.turn != 0 && rollIndex != board.turn) return false;
		
		// Skip positions that are too simple to analyse
		if ( this.isSimple() == true ) return false;
		
        evaluator.evaluateAtLevel( board, rollIndex, rollIndex, window);
        addNoise(window, null);
	
        // In match play the match score is taken into account
		if (owner.matchLength > 0 && offsetX < 50 && offsetY < 50)
			return chooser.shouldDoubleAt(board, window, rollIndex, owner.matchLength, owner.score2, owner.score1, board.cubeValue, owner.getCrawfordState());
		
		return chooser.shouldDouble(board, window, rollIndex, board.cubeValue);
	}
	
	/* Decides from the net's evaluation whether to take the double */
	public boolean takesDouble()
    {
        Board b = owner.board;
        int side = Board.opponentOf(rollIndex);
        
        // Both cube decisions below get the cube halved, e.g. a cube of 4 is passed as 2.
        evaluator.evaluateAtLevel(b, side, side, window);
        addNoise(window, null);
        
    	// In match play the match score is taken into account
		if (owner.matchLength > 0 && offsetX < 50 && offsetY < 50)
			return chooser.shouldTakeAt(b, window, side, owner.matchLength, owner.score2, owner.score1, b.cubeValue >> 1, owner.getCrawfordState());
		
		// The cube value is halved before it is passed to the cube decision.
		return chooser.shouldTake(b, window, side, b.cubeValue >> 1);
    }

	/**
	 * Dispatches the decision of taking or declining 
	 * a cube. This function is usually called inside the thread
	 */
	public final void answerDouble()
	{
	    // Exactly one of acceptDouble or rejectDouble is called.
	    if (takesDouble() == true) owner.acceptDouble(this); else owner.rejectDouble(this);
	}
	
	/**
	 * Helper function
	 * Determines whether or not scaled equities should be used
	 */
	public final void prepare(Game g)
	{
		// A money game leaves costModel, the offsets and nearEdge as an earlier match set them.
		scaled = (g.getMatchLength() > 0);
		
		if (scaled)
		{
			costModel = CostModel.getInstance();
			costModel.setLength(g.getMatchLength());
			
			// Calculate the score differences
			offsetX = g.getMatchLength() - (rollIndex == -1 ? g.getScore1() : g.getScore2());
			offsetY = g.getMatchLength() - (rollIndex == -1 ? g.getScore2() : g.getScore1());
			
			// A score at or past the match length, or a negative score, would give an offset
			// outside 1..length, so match equities are turned off.
			if ( offsetX <= 0 || offsetY <= 0 || offsetX > g.getMatchLength() || offsetY > g.getMatchLength())
			{
				scaled = false;
			}

			// Set even when scaled has just been turned off.
			nearEdge = offsetX == 1 || offsetY == 1;
		}
	}
	
	

	/**
	 * Function that uses all of the resources available to find the optimal 
	 * move in a given position. Time needed to carry out the move search is
	 * limited purely by the CPU resources.
	 */
	public void search()
	{      
		int queueMax = 0;
		// Starts below any equity the evaluator can give, so the first candidate is always taken
		// as the best.
		int alphaM = FixedMath.fromInt(-200);
				
		int rollBest = 0;
		
		EquityStats bwindow = new EquityStats();
		
		Board board, currentBoard;
		board = owner.board;
		
		// Start timing the long search
		long start = System.currentTimeMillis();

		// Use the default dice values
		Dice dice = Game.getSession();
		
		// Temporary working board
		currentBoard = new Board();
		
		// Cleared for each search, so positions from an earlier turn do not suppress this turn's
		// positions.
		seen.clear();
		
		// Generate the movements
		if ((queueMax = board.generateMoves(rollIndex, dice.dieTwo, dice.dieOne, moveList)) == 0)
		{
			// With no legal move, a null move is applied and the match values are not prepared.
			owner.applyMove(this, null);
			return;
		}
		
		// Special cost rating mode that checks for scores lower than the match length. These are 
		// used only at when match length is > 0 points
		prepare(owner);
		
		// Check if there is contact
		boolean contact = board.hasContact();

		// Iterate through the list of possible moves, updating and evaluating each 
		// alternative board
		for (int i = 0; i < queueMax; i++)
		{
			    // Progress bar, value between 0 and 100
			    BackgammonCanvas.setTimer((byte)(i * 100 / queueMax));
	    		
	    		// Create a replica of the current position, the Board that we need to work with
	    		currentBoard.copyFrom(board);
    		
	    		// Apply the changes to the position
	    		currentBoard.applyMove((Action)moveList.get(i));
	    		
	    		// Different moves can reach the same position, so each resulting board is
	    		// evaluated once, keyed by its hashCode. Positions whose hash codes collide are
	    		// skipped too.
	    		Integer key = new Integer(currentBoard.hashCode());
	    		if (seen.get(key) != null) continue;
	    		seen.put(key, key);
				
	    		// Noise is added only while there is contact, so races are played without it.
	    		evaluator.evaluateAtLevel(currentBoard, Board.opponentOf(rollIndex), rollIndex, window);
	
	    		// Add the random noise of the level
	    		if (contact) addNoise( window, null );
	    		
	    		// Calculate the gains from player perspective using a cost function 
	            if (scaled == true && offsetX < 50 && offsetY < 50)
	            {
	            	// When either side needs one point, the reversed cost is used. Offsets of 50
	            	// or more skip match equity, as the cube decisions do.
	            	if (nearEdge == true)
	                    window.setMatchEquity(costModel.totalCostReversed(board.cubeValue, offsetX, offsetY, window), true);
	            	else
	            		window.setMatchEquity(costModel.totalCost(board.cubeValue, offsetX, offsetY, window), true);
	            }
				
				// Maximize the equity for the given side and pick the index where the equity
				// for the players turn is the highest			
				if (window.effectiveEquityFor(true) > alphaM)
				{
					// The strict > keeps the first of several moves with equal equity.
					rollBest = i;
					alphaM = window.effectiveEquityFor(true);
					// window is reused for every move, so the best move's stats are copied out.
					bwindow.copyFrom(window);
				}
		} // for i in the moves
		
		// Remove remaining progress bar
		BackgammonCanvas.setTimer((byte)-1);
			
		// Checks whether the game is lost for sure; if a resign
		// was offered and accepted, no move is made
		if ( resignIfLost(bwindow) == true ) return;
		
		// Get the currently best move
		Action m = (Action)moveList.get(rollBest);
		// Prepare for the next move evaluation
		moveList.clear();
		
		owner.applyMove(this, m);
	}
	
	/**
	 * Helper method that adds random noise to the heuristics and clamps them to a valid range
	 * 
	 * @param r
	 */
	public final void addNoise(EquityStats r, ScheduledRender d)
	{
		// Level 0 leaves the stats untouched, and it also keeps nextRandom from being called with
		// zero.
		if (noise == 0) return;
		
		// Java's % keeps the sign of the dividend, so the noise falls anywhere in (-noise, noise)
		// and can move wins up or down.
		int w0 = nextRandom(noise);
		int w1 = r.winFor(true);
		// Wins plus noise are clamped to [0, ONE] and losses are set to the rest, so the two
		// always sum to ONE. With wins at 0.9 and noise of 0.2, wins become exactly ONE and losses
		// zero.
		int om = w1 + w0;
		if (om < 0) om = 0;
		if (om > FixedMath.ONE) om = FixedMath.ONE;
		r.setWinLose(om, FixedMath.ONE-om);
		
		// Keep gammons within wins and backgammons within gammons for both sides
		for (int i = 0; i < 2; i++)
		{
			boolean side = (i == 0);
			// These only cap values and never raise them. Gammons are capped before backgammons,
			// so the backgammon cap uses the capped gammon.
			if (r.gammonFor(side) > r.winFor(side)) r.setGammon(r.winFor(side), side);
			if (r.backgammonFor(side) > r.gammonFor(side)) r.setBackgammon(r.gammonFor(side), side);
		}
		
		// When d is given, match equity is recomputed from the noisy stats; every call shown here
		// passes null.
		if (d != null) d.applyMatchEquity(r);
	}
	
	public static int nextRandom(int limit)
	{
		// Only called with a non-zero limit, since addNoise returns early at zero and % by zero
		// would throw ArithmeticException.
		return random.nextInt() % limit;
	}
	
	/**
	 * Offers a resign when the game is lost for sure
	 * @param e the equity statistics of the best move
	 * @return true if a resign was offered and accepted
	 */
	public final boolean resignIfLost(EquityStats e)
	{
	    // Stays false when no resign is offered or the offer is refused.
	    boolean r = false;
	    
        // Fires only when this side's win chance and both backgammon rates are within EPSILON of
        // zero. Then either neither side has gammons (action 1) or the opponent's gammon rate is
        // within EPSILON of ONE (action 2).
        if (Math.abs(e.winFor(true)) < EPSILON && 
        		e.backgammonFor(true) < EPSILON && 
        		e.backgammonFor(false) < EPSILON)
        {
        	// Any other mix of gammon rates offers no resign, even when the game is lost.
        	if (e.gammonFor(true) < EPSILON && e.gammonFor(false) < EPSILON)
        	{
        		r = owner.offerResign(this, 1);
        	}
        	else 
        	if (e.gammonFor(true) < EPSILON && Math.abs(e.gammonFor(false) - FixedMath.ONE) < EPSILON)
        	{
        		r = owner.offerResign(this, 2);
        	}
        }
        
        return r;
	}
	
	
    public void run() 
	{	      
		// The label lets a stop seen inside the wait loop leave the outer loop as well.
		jloop:
		while (stopped == false)
		{
			try
			{    				    			
				synchronized (this)
				{
				    
					// The loop re-checks pending after every wake, so a spurious wakeup or the
					// notify from onStop cannot start a job. The stopped check lets onStop end
					// the thread while it is idle.
					while (pending == 0) 
					{
						wait();
						// Breaking to jloop leaves the synchronized block and releases the lock.
						if (stopped == true) break jloop;
					}
					
					// One request is used per job. Requests queued while a job runs each run
					// another job, using whatever jobKind holds at that time.
					pending--;

					// The job runs while this monitor is held, so signal, onDoubleOffered and startTurn
					// block until the current search or decision finishes.
					switch (jobKind)
					{
					case 1: // search
						search();
						break;
					case 2: // try quick move
						// A job either offers a double, or rolls and searches; it never does both.
						if (wantsToDouble() == true) owner.offerDouble(this);
						else {owner.roll(rollIndex); search();}
						break;
					case 3: // try cube action
						answerDouble();
						break;
					} // switch jobKind
				} // sync

			} // try
			catch (InterruptedException ex)
			{
			} // catch
			catch (IllegalMonitorStateException ex)
			{
			}
		}
	}
    
    /**
     * Stops the worker thread
     */
    public final void onStop()
    {
		// Kill the current thread
		if (thread != null)
		{
			try
			{
				synchronized (this)
				{
					// stopped is set under the lock and followed by notifyAll, so a thread waiting
					// in run wakes and leaves its loop instead of waiting forever.
					stopped = true;
					notifyAll();					
				}
				
				Thread.sleep(100);
				// A running job is not interrupted; join waits for it to finish.
				thread.join();
			}
			catch (InterruptedException ex) {}
			catch (IllegalMonitorStateException ex) { Log.log(3, "stop: bot"); }
			// Cleared so that a second onStop does nothing.
			thread = null;
		}
    }

    public final synchronized void signal()
	{
		// Only the first queued request needs to wake up the thread
		if (pending++ > 0) return;
		try
		{
			notifyAll();			
		}
		catch (IllegalMonitorStateException ex) { Log.log(3, "start: bot"); }
	}	
    
	
}
