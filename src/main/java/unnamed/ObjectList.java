package unnamed;

import java.util.Enumeration;

/**
 * A growable array whose size and items are read directly by FVectorEnumerator.
 */
public final class ObjectList {
	/**
	 * Callers read size and items directly, so only the first size slots hold items; slots from
	 * size on are null.
	 */
	public int size;
	public Object[] items;

	public ObjectList() {
		this(8);
	}

	public ObjectList(int capacity) {
		items = new Object[Math.max(1, capacity)];
	}

	public final void add(Object item) {
		if (size == items.length) {
			// The constructors keep the capacity at least 1, so doubling always makes room: 8
			// grows to 16, then 32.
			Object[] grown = new Object[size * 2];
			System.arraycopy(items, 0, grown, 0, size);
			items = grown;
		}
		items[size++] = item;
	}

	public final Object get(int index) {
		// Only the upper bound is checked here; a negative index fails at the array access itself.
		if (index >= size) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return items[index];
	}

	/** removes the item at the index and moves the later ones down */
	public final void removeAt(int index) {
		System.arraycopy(items, index + 1, items, index, size - index - 1);
		// The freed last slot is set to null so the array keeps no reference to the removed item.
		items[--size] = null;
	}

	public final Object first() {
		return get(0);
	}

	public final void clear() {
		while (size > 0) {
			items[--size] = null;
		}
	}

	public final Enumeration elements() {
		return new FVectorEnumerator(this);
	}
}
