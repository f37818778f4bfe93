/*
 * An input stream that is always at its end: every read() returns -1, and the source argument is
 * not kept.
 */
package unnamed;

import java.io.InputStream;

final class EmptyInputStream extends InputStream {
    @Override // java.io.InputStream
    public final int read() {
        return -1;
    }

    EmptyInputStream(EmptyStreamSource source) {
    }
}
