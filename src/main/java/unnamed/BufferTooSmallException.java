package unnamed;

/**
 * This is thrown when the buffer is too small.
 */
public final class BufferTooSmallException extends IllegalStateException {

    /**
     * Creates a new instance of the {@link BufferTooSmallException}.
     *
     * @param capacity
     *         the current buffer capacity.
     * @param requiredCapacity
     *         the required capacity for the buffer.
     */
    public BufferTooSmallException(int capacity, int requiredCapacity) {
        // Produces e.g. "Buffer too small (16 < 32)"; ')' is appended as a character, not a
        // number.
        super("Buffer too small (" + capacity + " < " + requiredCapacity + ')');
    }
}
