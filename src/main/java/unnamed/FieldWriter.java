/*
 * Defines a closeable writer that emits typed values, each tagged with an integer field number.
 */
package unnamed;

import java.io.Closeable;

public interface FieldWriter extends Closeable {

    void writeInt64(int field, long value);

    void writeBytes(int field, byte[] value);

    void writeString(int field, String value);

    void writeFlag(int field);

    void writeDouble(int field, double value);
}
