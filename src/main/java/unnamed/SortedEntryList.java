/*
 * Holds PlayerInfo entries in a Vector ordered by lower-cased name when Obmevex.fibsSorting is 1,
 * and otherwise by ascending rating. Names are unique by exact, case-sensitive match. Every public
 * method synchronizes on the list.
 */
package unnamed;

import obmevex.Obmevex;

import java.util.Vector;

/**
 * A list of players kept sorted by name or by rating
 */
public final class SortedEntryList {
	public Vector entries = new Vector();

	public final synchronized PlayerInfo findByName(String name) {
		int i = indexOfName(name);
		return i != -1 ? (PlayerInfo) entries.elementAt(i) : null;
	}
	
	public final synchronized int addSorted(PlayerInfo item) {
		// Names are unique; a duplicate updates the stored away flag and returns -1.
		if (indexOfName(item.playerName) == -1) {
			boolean cmp = true;
			int i = 0;
			// The scan stops at the first entry not less than the new one, so a new entry goes
			// before equal keys. For example, ratings [1500, 1600] plus a new 1600 inserts at
			// index 1.
			while (i < entries.size() && cmp) {
				PlayerInfo o = (PlayerInfo) entries.elementAt(i);
				if (Obmevex.fibsSorting == 1) {
					cmp = o.playerName.toLowerCase().compareTo(item.playerName.toLowerCase()) < 0;
				} else {
					cmp = o.rating < item.rating;
				}
				if (cmp) {
					i++;
				}
			}
			entries.insertElementAt(item, i);
			return i;
		}
		PlayerInfo p = findByName(item.playerName);
		p.isAway=item.isAway;
		return -1;
	}

	public final synchronized int removeByName(String name) {
		int i = indexOfName(name);
		// Returns the index the entry was removed from, or -1 when the name is absent.
		if (indexOfName(name) != -1)
			entries.removeElementAt(i);
		return i;
	}
	
	private synchronized int indexOfName(String name) {
		int i = 0;
		while (i < entries.size()) {
			if (((PlayerInfo) entries.elementAt(i)).playerName.equals(name))
				return i;
			i++;
		}
		return -1;
	}

	public final synchronized PlayerInfo getAt(int i) {
		return (PlayerInfo) entries.elementAt(i);
	}

	public final synchronized int size() {
		return entries.size();
	}
}
