/*
 * Keeps a set of int keys in a chained hash table that grows once the number of stored keys
 * reaches capacity times the fill factor.
 */
package unnamed;

/**
 * simple hash set 
 */
public final class IntHashSet {
	private transient IntSetEntry table[];
	private transient int size;
	private int threshold, loadFactor;

	private IntHashSet(int size, int fillFactor) {
		if (size <= 0 || fillFactor <= 0)
			throw new IllegalArgumentException();
		this.loadFactor = fillFactor;
		table = new IntSetEntry[size];
		threshold = size * fillFactor;
	}

	/** a 1:1 set */
	public IntHashSet(int size) {
		this(size, 1);
	}

	public IntHashSet() {
		this(101, 1);
	}

	public final boolean contains(int key) {
		IntSetEntry tab[] = table;
		// Masking the sign bit keeps the index non-negative for negative keys: -1 becomes
		// 0x7fffffff, which lands in bucket 33 of the default 101.
		int index = (key & 0x7fffffff) % tab.length;
		for (IntSetEntry e = tab[index]; e != null; e = e.next) {
			if (e.key == key) {
				return true;
			}
		}
		return false;
	}

	private void rehash() {
		int oldCapacity = table.length;
		IntSetEntry oldMap[] = table;
		// Capacity grows to 2n + 1, so 101 becomes 203. Each entry is relinked at the head of its
		// new bucket.
		int newCapacity = oldCapacity * 2 + 1;
		IntSetEntry newMap[] = new IntSetEntry[newCapacity];
		threshold = newCapacity * loadFactor;
		table = newMap;
		for (int i = oldCapacity; i-- > 0;) {
			for (IntSetEntry old = oldMap[i]; old != null;) {
				IntSetEntry e = old;
				old = old.next;
				int index = (e.key & 0x7fffffff) % newCapacity;
				e.next = newMap[index];
				newMap[index] = e;
			}
		}
	}

	public final void add(int key) {
		IntSetEntry tab[] = table;
		int index = (key & 0x7fffffff) % tab.length;
		for (IntSetEntry e = tab[index]; e != null; e = e.next) {
			if (e.key == key) {
				return;
			}
		}
		if (size >= threshold) {
			rehash();
			// The recursive call is needed because tab and index still refer to the old table.
			add(key);
			return;
		}
		IntSetEntry e = new IntSetEntry();
		e.key = key;
		e.next = tab[index];
		tab[index] = e;
		size++;
	}

	/**
	 * Capacity is kept; only the bucket heads and size are reset.
	 */
	public final void clear() {
		IntSetEntry tab[] = table;
		int index = tab.length;
		while (--index >= 0) {
			tab[index] = null;
		}
		size = 0;
	}
}
