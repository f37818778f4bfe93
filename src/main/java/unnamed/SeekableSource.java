/*
 * Interface for a source that exposes its stream, reads according to a spec (which may throw
 * IOException) and seeks to a position.
 */
package unnamed;

import java.io.IOException;

interface SeekableSource {
    SourceStream getStream();

    long read(SourceSpec spec) throws IOException;

    void seek(long position);
}
