/*
 * Index-addressed storage backed by an AtomicReferenceArray that grows when a write lands past its
 * end. Reads beyond the end return null instead of throwing. The backing array is held in a
 * volatile field and replaced whole on growth.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class GrowableArray {
    private volatile AtomicReferenceArray array;

    public GrowableArray(int capacity) {
        this.array = new AtomicReferenceArray(capacity);
    }

    public final Object get(int index) {
        AtomicReferenceArray current = this.array;
        // Only the upper bound is checked; a negative index reaches AtomicReferenceArray.get,
        // which throws IndexOutOfBoundsException.
        if (index < current.length()) {
            return current.get(index);
        }
        return null;
    }

    public final void set(int index, Object value) {
        AtomicReferenceArray current = this.array;
        int length = current.length();
        if (index < length) {
            current.set(index, value);
            return;
        }
        // Copy into a larger array before storing past the end.
        AtomicReferenceArray grown = new AtomicReferenceArray(MathUtils.max(index + 1, length * 2));
        for (int i = 0; i < length; i++) {
            grown.set(i, current.get(i));
        }
        grown.set(index, value);
        this.array = grown;
    }

    /**
     * Reports the backing array's length, which is the capacity, not a count of stored values.
     */
    public final int size() {
        return this.array.length();
    }
}
