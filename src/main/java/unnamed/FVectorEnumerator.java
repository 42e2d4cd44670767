/*
 * Walks an ObjectList from index 0 up to its size field, returning one element of its items array
 * per nextElement call.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class FVectorEnumerator implements Enumeration {

    public ObjectList vector;

    public int index;

    public FVectorEnumerator(ObjectList vector) {
        this.vector = vector;
        this.index = 0;
    }

    public final boolean hasMoreElements() {
        if (this.index < this.vector.size) {
            return true;
        } else {
            return false;
        }
    }

    public final Object nextElement() {
        // size is read again on every call, so items added to the list after this enumerator was
        // made are still returned.
        if (this.index < this.vector.size) {
            return this.vector.items[this.index++];
        } else {
            throw new NoSuchElementException("FVectorEnumerator");
        }
    }
}
