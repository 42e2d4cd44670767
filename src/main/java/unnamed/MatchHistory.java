/*
 * Keeps an in-memory list of positions with a high-water count, and can delete the record store
 * named BgMatch.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class MatchHistory {

    private Vector items;

    private int highWater = 0;

    public MatchHistory() {
	items = new Vector(4, 4);
    }

    /**
     * Returns the larger of the stored mark and the current count, raising the mark when the count
     * is higher.
     */
    public final int getMaxSize() {

	if (items.size() > highWater)
	    highWater = items.size();
	return highWater;
    }

    public final void add(Position position) {
	items.addElement(position);
	// The mark rises by one even when it already exceeds the count.
	highWater++;
    }

    public final Position get(int i) {
	return (Position) items.elementAt(i);

    }

    /**
     * Any failure, including a missing store, is ignored.
     */
    public static void deleteStore() {
	try {
	    RecordStore.deleteRecordStore("BgMatch");
	} catch (RecordStoreNotFoundException rsnfe) {
	    // no store to delete
	} catch (Exception e) {
	    // nothing to do
	}
    }

}
