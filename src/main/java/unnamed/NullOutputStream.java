/*
 * Discards every byte written to it while still checking its arguments: the array writes reject a
 * null array, and the three-argument form passes its range to Preconditions first.
 */
package unnamed;

import java.io.OutputStream;

/**
 * Output stream that discards everything written to it.
 */
final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int b) {
    }

    @Override
    public final void write(byte[] bytes) {
        // Calling getClass throws NullPointerException when bytes is null.
        bytes.getClass();
    }

    @Override
    public final void write(byte[] bytes, int offset, int length) {
        bytes.getClass();
        Preconditions.checkPositionIndexes(offset, length + offset, bytes.length);
    }

    @Override
    public final String toString() {
        return "ByteStreams.nullOutputStream()";
    }
}
