package unnamed;

public final class SearchOptions implements Settings
{
	public short levelA;
	
	public short levelB;
	
	public short valueC;
	public short valueD;
	
	public short count;
	
	public short score;
	public short boardWidth;
	public short boardHeight;
	
	public boolean flagA;
	public boolean flagB;
	
	/* names */
	public String nameA;
	public String nameB;
	public String nameC;
	public String nameD;
	public String nameE;
	public String nameF;
	
	/* Various settings */
	public byte kind;
	public String tag;
	
	public short rank;
	
	public boolean flagC;

	public Board position;
	public Board alternate;
	public boolean enabled = true;

	private static boolean defaultFlag;
	
	/**
	 * Allocate a SearchOptions instance/bundle
	 */
	public SearchOptions()
	{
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
		nameE = "";
		nameF = "";
		
		// Allocate default values
		boardWidth = 1;
		count = 0;
		kind = 0;
		tag = "";
		
		position.strictMode = defaultFlag;
	}

	public SearchOptions(Settings s)
	{
		this((Board)null);
		
		enabled = s.isSoundOn();
		
		// Copy the settings
		boardWidth = (short)s.getBoard().cubeValue;
		boardHeight = (short)s.getBoard().turn;
		score = (short)s.getSideOnRoll();
		levelA = (short)s.getDie1();
		levelB = (short)s.getDie2();
		count = (short)s.getMatchLength();
		valueD = (short)s.getStartScore1();
		valueC = (short)s.getStartScore2();
		nameF = s.getName1();
		nameE = s.getName2();
		flagB =  s.isJacoby();
		flagA = s.isCrawford();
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
		return score;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getDie1()
	 */
	public final int getDie1()
	{
		// Only levels 1..6 pass through; anything else, including 0, is reported as -1.
		return (levelA > 0 && levelA < 7 ? levelA:-1);
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getDie2()
	 */
	public final int getDie2()
	{
		// Same 1..6 rule as getDie1; out-of-range values give -1.
		return (levelB > 0 && levelB < 7 ? levelB:-1);
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getMatchLength()
	 */
	public final int getMatchLength()
	{
		return count;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getStartScore2()
	 */
	public final int getStartScore2()
	{
		return valueC;
	}

	public final int getStartScore1()
	{
		return valueD;
	}
	
	/* (non-Javadoc)
	 * @see unnamed.Settings#getName2()
	 */
	public final String getName2()
	{
		return nameE;
	}

	/* (non-Javadoc)
	 * @see unnamed.Settings#getName1()
	 */
	public final String getName1()
	{
		return nameF;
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
		return flagB;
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
		return flagA;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public final boolean equals(Object o)
	{
		if (!( o instanceof SearchOptions )) return false;
		if (o == this) return true;
		
		// Just a pure equality check (all fields)
		SearchOptions w = (SearchOptions)o;
		if (levelA != w.levelA) return false;
		if (levelB != w.levelB) return false;
		if (valueC != w.valueC) return false;
		if (valueD != w.valueD) return false;
		if (count != w.count) return false;
		if (boardWidth != w.boardWidth) return false;
		if (boardHeight != w.boardHeight) return false;
		if (score != w.score) return false;
		if (flagA != w.flagA) return false;
		if (flagB != w.flagB) return false;
		
		if (nameA.equals(w.nameA) == false) return false;
		if (nameB.equals(w.nameB) == false) return false;
		if (nameC.equals(w.nameC) == false) return false;
		if (nameD.equals(w.nameD) == false) return false;
		if (nameE.equals(w.nameE) == false) return false;
		if (nameF.equals(w.nameF) == false) return false;
		if (kind != w.kind) return false;
		
		// tag, position and alternate may be null, so each is equal only when both are null or
		// both are equal. The name fields are compared without a null check.
		if (tag == null && w.tag != null || tag != null && w.tag == null) return false;
		if (tag != null && tag.equals(w.tag) == false) return false;
		
		if (rank != w.rank) return false;
		
		if (position == null && w.position != null || position != null && w.position == null) return false;
		if (position != null && position.equals(w.position) == false) return false;
		
		if (alternate == null && w.alternate != null || alternate != null && w.alternate == null) return false;
		if (alternate != null && alternate.equals(w.alternate) == false) return false;
		
		
		if (flagC != w.flagC) return false;

		if (enabled != w.enabled) return false;
		
		return true;
	}

}
