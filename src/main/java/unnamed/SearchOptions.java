/*
 * Holds one snapshot of game and match settings and implements Settings over it, so code that
 * reads settings can take either a live source or this copy. Constructors either build defaults
 * around a given or new Board (cube 1, no match, empty names and tag), or first apply those
 * defaults and then copy values from another Settings source. Getters return the stored fields,
 * except that dice outside 1..6 read as -1. Equality compares every field, including both boards.
 */
package unnamed;

public final class SearchOptions implements Settings
{
	/**
	 * Stored as given; getDie1 reports anything outside 1..6 as -1.
	 */
	public short die1;
	
	public short die2;
	
	public short score2;
	public short score1;
	
	public short matchLength;
	
	public short player;
	public short cubeValue;
	public short cubeOwner;
	
	public boolean crawford;
	public boolean jacoby;
	
	/* names */
	public String nameA;
	public String nameB;
	public String nameC;
	public String nameD;
	public String name2;
	public String name1;
	
	/* Various settings */
	public byte kind;
	public String tag;
	
	public short rank;
	
	public boolean flagC;

	public Board position;
	public Board alternate;
	public boolean enabled = true;

	/**
	 * Each constructor path copies this value into the held position's strictMode.
	 */
	private static boolean defaultStrictMode;
	
	/**
	 * Allocate a SearchOptions instance/bundle
	 */
	public SearchOptions()
	{
		// Passing null makes the next constructor create a fresh Board before it applies the
		// defaults.
		this((Board)null);
	}

	/**
	 * Allocate a SearchOptions instance with an initial game position
	 * @param b
	 */
	public SearchOptions(Board b)
	{
		// Reset the position
		if (b != null) position = b;
		else position = new Board();
		
		// Allocate strings
		nameC = "";
		nameB = "";
		nameA = "";
		nameD = "";
		name2 = "";
		name1 = "";
		
		// Allocate default values
		cubeValue = 1;
		matchLength = 0;
		kind = 0;
		tag = "";
		
		// This also runs on a Board passed in by the caller, so that board's strictMode is
		// overwritten.
		position.strictMode = defaultStrictMode;
	}

	public SearchOptions(Settings s)
	{
		// Running the defaults first leaves nameA to nameD and tag as empty strings rather than
		// null, which equals needs because it calls nameA.equals with no null check.
		this((Board)null);
		
		enabled = s.isSoundOn();
		
		// Copy the settings
		cubeValue = (short)s.getBoard().cubeValue;
		// Cube ownership comes from the source board's turn field; the position itself is replaced
		// afterwards by the source board's copy(), so the Board made by this(null) is dropped.
		cubeOwner = (short)s.getBoard().turn;
		player = (short)s.getSideOnRoll();
		die1 = (short)s.getDie1();
		die2 = (short)s.getDie2();
		matchLength = (short)s.getMatchLength();
		// Start scores are read, not the running score.
		score1 = (short)s.getStartScore1();
		score2 = (short)s.getStartScore2();
		name1 = s.getName1();
		name2 = s.getName2();
		jacoby =  s.isJacoby();
		crawford = s.isCrawford();
		flagC =  s.isVibrating();
		
		// Do a full copy on the position
		position = s.getBoard().copy();
	}
	
	/* (non-Javadoc)
	 * @see unnamed.Settings#getBoard()
	 */
	public final Board getBoard()
	{
		return position;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getSideOnRoll()
	 */
	public final int getSideOnRoll()
	{
		return player;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getDie1()
	 */
	public final int getDie1()
	{
		// For example, 0 (never set) and 7 both give -1, while 4 gives 4.
		return (die1 > 0 && die1 < 7 ? die1:-1);
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getDie2()
	 */
	public final int getDie2()
	{
		// Same 1..6 rule as getDie1; out-of-range values give -1.
		return (die2 > 0 && die2 < 7 ? die2:-1);
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getMatchLength()
	 */
	public final int getMatchLength()
	{
		return matchLength;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getStartScore2()
	 */
	public final int getStartScore2()
	{
		return score2;
	}

	public final int getStartScore1()
	{
		return score1;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.Settings#getName2()
	 */
	public final String getName2()
	{
		return name2;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getName1()
	 */
	public final String getName1()
	{
		return name1;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#isSoundOn()
	 */
	public final boolean isSoundOn()
	{
		return enabled;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#isJacoby()
	 */
	public final boolean isJacoby()
	{
		return jacoby;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#isVibrating()
	 */
	public final boolean isVibrating()
	{
		return flagC;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#isCrawford()
	 */
	public final boolean isCrawford()
	{
		return crawford;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object o)
	{
		// A null argument fails the instanceof test and yields false.
		if (!( o instanceof SearchOptions )) return false;
		if (o == this) return true;
		
		// Just a pure equality check (all fields)
		SearchOptions w = (SearchOptions)o;
		if (die1 != w.die1) return false;
		if (die2 != w.die2) return false;
		if (score2 != w.score2) return false;
		if (score1 != w.score1) return false;
		if (matchLength != w.matchLength) return false;
		if (cubeValue != w.cubeValue) return false;
		if (cubeOwner != w.cubeOwner) return false;
		if (player != w.player) return false;
		if (crawford != w.crawford) return false;
		if (jacoby != w.jacoby) return false;
		
		// Names must be non-null on this side, because a null here throws NullPointerException.
		if (nameA.equals(w.nameA) == false) return false;
		if (nameB.equals(w.nameB) == false) return false;
		if (nameC.equals(w.nameC) == false) return false;
		if (nameD.equals(w.nameD) == false) return false;
		if (name2.equals(w.name2) == false) return false;
		if (name1.equals(w.name1) == false) return false;
		if (kind != w.kind) return false;
		
		// Two null tags count as equal, and a null paired with a non-null tag does not.
		if (tag == null && w.tag != null || tag != null && w.tag == null) return false;
		if (tag != null && tag.equals(w.tag) == false) return false;
		
		if (rank != w.rank) return false;
		
		if (position == null && w.position != null || position != null && w.position == null) return false;
		// Positions are compared with Board.equals.
		if (position != null && position.equals(w.position) == false) return false;
		
		if (alternate == null && w.alternate != null || alternate != null && w.alternate == null) return false;
		if (alternate != null && alternate.equals(w.alternate) == false) return false;
		
		
		// Dice were compared raw above, so die1 values 0 and 9 make two bundles unequal even
		// though both read as -1 through getDie1.
		if (flagC != w.flagC) return false;

		if (enabled != w.enabled) return false;
		
		return true;
	}

}
